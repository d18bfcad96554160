/*
 * Runs a loopback test between two serial ports, sending a fixed text block at each rate in
 * baudTable in both directions and checking that it arrives intact. main opens both ports, then
 * for each baud pair calls xferData once A to B and once B to A. Each transfer fills the shared
 * inputBuffer, which compareBuffers checks before the next transfer overwrites it. The results are
 * kept in static fields that printStatus reads to print one table row. The mode argument chooses
 * whether both ports change rate together or in turn, and whether reads are timed.
 */
package baud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class BaudRateTest implements SerialPortEventListener {

	static final int MAXBUFSIZE = 512; // in bytes
	static final int SECONDS = 1000; // milliseconds per second


	static final boolean DO_LINEFEED = true;
	static final boolean SKIP_LINEFEED = false;

	static final String CLASSNAME = "BaudRateTest";
	static final String PORTA = "/dev/term/a";
	static final String PORTB = "/dev/term/b";
	static final int DATABITS = 8;
	static final int STARTBIT = 1;
	static final int STOPBITS = 1;
	static final int PARITY = SerialPort.PARITY_NONE;
	/**
	 * Ten bits go over the wire per byte (8 data, 1 start, 1 stop); xferData uses this to estimate
	 * transfer time.
	 */
	static final int BITS_PER_BYTE = DATABITS + STARTBIT + STOPBITS;
	static final boolean STAGGERED_BAUD_LADDER = false;

	static CommPortIdentifier portid;
	static SerialPort porta;
	static SerialPort portb;
	/**
	 * Indexes into baudTable for each port; main advances them and stops once aBaudIdx passes the
	 * end of the table.
	 */
	static int aBaudIdx = 0;
	static int bBaudIdx = 0;
	/**
	 * Set by compareBuffers after each transfer and read by printStatus for the OK/FAIL columns.
	 */
	static boolean resultA2B, resultB2A;
	static boolean staggeredLadder = false;
	static boolean useTimeout = false;

	/**
	 * Ordered from fastest to slowest, so raising an index steps that port down to a slower rate.
	 */
	public static final int[] baudTable = {
		153600, 115200, 57600, 38400, 19200,
		9600, 4800, 2400, 1200, 600, 300
	};

	// block sent on each transfer and compared with what was received
	public static final String dataBlock =
		"[...." + "56789012345678901234567890123456789012345678901234567890123" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKL"
		+
		"0123456789012345678901234567890123456789012345678901234567890123" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKL"
		+
		"0123456789012345678901234567890123456789012345678901234567890123" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKL"
		+
		"0123456789012345678901234567890123456789012345678901234567890123" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFG....]";

	/**
	 * Shared by xferData (the writer) and compareBuffers (the reader); it is sized to the block,
	 * so one read holds at most one block.
	 */
	static byte[] inputBuffer = new byte[dataBlock.length()];

	BaudRateTest() {
	}

	public static void main(String args[]) {
		int ctr = 0;
		porta = setupSerialPort(PORTA, baudTable[aBaudIdx]);
		portb = setupSerialPort(PORTB, baudTable[bBaudIdx]);
		BaudRateTest brt = new BaudRateTest();
		try
		{
			// The same listener instance serves both ports, so serialEvent cannot tell which port
			// raised an event.
			porta.addEventListener(brt);
			portb.addEventListener(brt);
		} catch(Exception e)
		{
			System.out.println(e.toString());
		}
		porta.notifyOnFramingError(true);
		portb.notifyOnFramingError(true);
		printHeader();
		// Mode 1 staggers the rates with blocking reads, 2 staggers them with timed reads, and 3
		// keeps them equal with timed reads; any other number keeps both flags false. A
		// non-numeric argument throws NumberFormatException.
		if(args.length > 0)
		{
			switch(Integer.parseInt(args[0]))
			{
			case 1:
				staggeredLadder = true;
				useTimeout = false;
				break;
			case 2:
				staggeredLadder = true;
				useTimeout = true;
				break;
			case 3:
				staggeredLadder = false;
				useTimeout = true;
				break;
			default:
				break;
			}
		}
		if(staggeredLadder)
			System.out.println("Using staggered baud ladder");
		else
			System.out.println("Not using staggered baud ladder");
		if(useTimeout)
			System.out.println("Using timed reads");
		else
			System.out.println("Not using timed reads");
		while((aBaudIdx < baudTable.length))
		{
			// Rates are set again on every pass because the indices change between passes.
			setBaud(porta, baudTable[aBaudIdx]);
			setBaud(portb, baudTable[bBaudIdx]);
			TransferStatistics tsab = xferData(porta, portb);
			// Each comparison must come right after its transfer, since the next xferData call
			// clears inputBuffer and refills it.
			resultA2B = compareBuffers("a2b");
			TransferStatistics tsba = xferData(portb, porta);
			resultB2A = compareBuffers("b2a");
			// In staggered mode the pairs go (0,0), (1,0), (1,1), (2,1) and so on, ending after
			// (10,10), so 21 rows are printed instead of 11. A blank line follows every second
			// row.
			if(!staggeredLadder)
			{
				printStatus(tsab, tsba, SKIP_LINEFEED);
				aBaudIdx++;
				bBaudIdx++;
			} else
			{
				// alternate between stepping port a and port b down the ladder
				if((ctr++ % 2) == 0)
				{
					printStatus(tsab, tsba, SKIP_LINEFEED);
					aBaudIdx++;
				} else
				{
					printStatus(tsab, tsba, DO_LINEFEED);
					bBaudIdx++;
				}
			}
		}
		System.out.println("");
		System.exit(0);
	}

	public static boolean compareBuffers(String direction) {
		// The whole buffer is compared, so a short read leaves zero bytes in the tail and gives a
		// mismatch.
		if(!new String(inputBuffer).equals(dataBlock))
			return false;

		return true;
	}

	public static SerialPort setupSerialPort(String portDevice, int baudRate) {
		SerialPort port = null;
		try
		{
			CommPortIdentifier cpi =
				CommPortIdentifier.getPortIdentifier(portDevice);
			// Waits up to 5000 ms for the port to become free; any failure here ends the program.
			port =
				(SerialPort) cpi.open(CLASSNAME, 5000);
		} catch(Exception e)
		{
			System.err.println("Error opening " + portDevice + ": \n" +
							   e.toString());
			System.exit(-1);
		}

		try
		{
			// The threshold makes a read wait for a full block rather than return early with the
			// first bytes to arrive.
			port.enableReceiveThreshold(dataBlock.length());
		} catch(UnsupportedCommOperationException e)
		{
			System.out.println("Error enabling receive threshold on " +
							   portDevice);
		}
		// If enabling the threshold failed, the exception above was only logged; this check is the
		// point where the program stops.
		if(!port.isReceiveThresholdEnabled())
		{
			System.out.println("Error setting receive threshold on " +
							   portDevice);
			System.exit(-1);
		}
		port.setInputBufferSize(MAXBUFSIZE);
		port.setOutputBufferSize(MAXBUFSIZE);
		setBaud(port, baudRate);

		return port;
	}

	public static void setBaud(SerialPort port, int baudRate) {
		try
		{
			// On failure the port keeps its previous settings; printStatus reads the rate back
			// from the port, so the row shows the rate actually in use.
			port.setSerialPortParams(baudRate, DATABITS, STOPBITS, PARITY);
		} catch(UnsupportedCommOperationException e)
		{
			System.err.println("Error setting baud rate for port " + port.getName());
		}
	}

	public static void printHeader() {

		// GMT - 8
		String[] ids = TimeZone.getAvailableIDs(-8 * 60 * 60 * SECONDS);
		if(ids.length == 0)
			System.exit(0);
		// ids[0] is only a display name; the -8 hour offset and the rules below set the time.
		SimpleTimeZone pdt = new SimpleTimeZone(-8 * 60 * 60 * SECONDS, ids[0]);

		// daylight saving time rules
		pdt.setStartRule(Calendar.APRIL, 1, Calendar.SUNDAY,
						 2 * 60 * 60 * SECONDS);
		// A day-in-month of -1 means the last Sunday of October.
		pdt.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY,
					   2 * 60 * 60 * SECONDS);

		Calendar calendar = new GregorianCalendar(pdt);
		Date trialTime = new Date();
		calendar.setTime(trialTime);

		// stamp the printout with the current date
		String datestamp = calendar.get(Calendar.DAY_OF_MONTH) + "/" +
			(calendar.get(Calendar.MONTH) + 1) + "/" +
			calendar.get(Calendar.YEAR) + "  " +
			calendar.get(Calendar.HOUR) + ":" +
			calendar.get(Calendar.MINUTE) + " " +
			((calendar.get(Calendar.AM_PM) == Calendar.PM) ? "PM" : "AM");

		System.out.println("\n");
		System.out.println("Variable Baud Rate Bi-Directional Serial Transfer Test");
		System.out.println("");
		System.out.println(datestamp);
		System.out.println("");
		System.out.println("Maximum javax.comm internal buffer size: " + MAXBUFSIZE);
		System.out.println("");
		System.out.println("BAUD     BAUD    ----------- A -> B ---------   ----------- B -> A ---------");
		System.out.println("Port A   Port B  # Sent # Rcvd Tmo(ms) Result   # Sent # Rcvd Tmo(ms) Result");
		System.out.println("------   ------  ------ ------ ------- ------   ------ ------ ------- ------");
		System.out.println("");
	}

	public static void printStatus(TransferStatistics tsab,
								   TransferStatistics tsba,
								   boolean doLineFeed) {
		// Baud columns come from the ports themselves, not from baudTable.
		String baudA = padInt(porta.getBaudRate(), 7);
		String baudB = padInt(portb.getBaudRate(), 7);
		String nSentAB = padInt(tsab.getBytesSent(), 6);
		String nSentBA = padInt(tsba.getBytesSent(), 6);
		String nRcvdAB = padInt(tsab.getBytesReceived(), 7);
		String nRcvdBA = padInt(tsba.getBytesReceived(), 7);
		String tmoAB = padInt(tsab.getTimeout(), 8);
		String tmoBA = padInt(tsba.getTimeout(), 8);
		String resultab = resultA2B ? "  OK" : "FAIL";
		String resultba = resultB2A ? "  OK" : "FAIL";
		System.out.println(baudA + "   " + baudB + "   " +
						   nSentAB + " " + nRcvdAB + " " + tmoAB + "   " + resultab +
						   "    " + nSentBA + " " + nRcvdBA + " " + tmoBA + "   " + resultba);

		if(doLineFeed)
			System.out.println("");

	}

	/**
	 * perform a single transfer of the data block from sendingPort to
	 * receivingPort.  The receive timeout is enabled only when timed
	 * reads are selected; the receive threshold is always set.
	 */
	public static TransferStatistics xferData(
		SerialPort sendingPort,
		SerialPort receivingPort) {
		InputStream in = null;
		OutputStream out = null;
		try
		{
			out = sendingPort.getOutputStream();
		} catch(IOException e)
		{
			System.err.println("Error getting output stream for " +
							   sendingPort.getName());
			System.exit(-1);
		}
		try
		{
			in = receivingPort.getInputStream();
		} catch(IOException e)
		{
			System.err.println("Error getting input stream for " +
							   receivingPort.getName());
			System.exit(-1);
		}
		try
		{
			// The whole block is written before any read, so the port and driver buffers must hold
			// it until the receiver reads.
			out.write(dataBlock.getBytes());
		} catch(IOException e)
		{
			System.err.println("Error writing to port " + sendingPort.getName() + ": " +
							   e.toString());
			System.exit(-1);
		}
		int nBytesRead = 0;
		// doesn't have to be this slow, but
		// let's blank input buffer just to be safe
		for(int i = 0; i < inputBuffer.length; i++)
			inputBuffer[i] = 0;

		// calculate how long it should take to receive a block at
		// the receiving port's baud rate
		int nBytes = dataBlock.length();
		// At 9600 baud, 512 bytes × 10 bits / 9600 ≈ 0.53 s, plus 100 ms, gives about 633 ms.
		double calculatedTimeout =
			((double) (nBytes * BITS_PER_BYTE) / receivingPort.getBaudRate());
		// convert the timeout to milliseconds
		calculatedTimeout *= SECONDS;

		// and then add padding to timeout for things like
		// UART and OS latency
		calculatedTimeout += 100;
		// Once enabled, the timeout stays on that port for later transfers but is recalculated on
		// each call. For example, at 115200 baud it is 512 × 10 / 115200 ≈ 44.4 ms plus 100, cast
		// down to 144.
		if(useTimeout)
			try
			{
				receivingPort.enableReceiveTimeout((int) calculatedTimeout);
			} catch(UnsupportedCommOperationException e)
			{
				System.out.println("Error enabling receive timeout on " +
								   receivingPort.getName());
			}
		// set the receive threshold to exactly prepare for the number
		// of bytes expected to be transferred
		try
		{
			// This is set again on every call, so the read returns as soon as a full block has
			// arrived, or earlier if a timeout is enabled and expires.
			receivingPort.enableReceiveThreshold(dataBlock.length());
		} catch(UnsupportedCommOperationException e)
		{
			System.out.println("Error enabling receive threshold on " +
							   receivingPort.getName());
		}
		try
		{
			// With no timeout the call blocks until the threshold is reached; with a timeout it
			// can return fewer bytes, which shows up in the received column.
			nBytesRead = in.read(inputBuffer);
		} catch(IOException e)
		{
			System.err.println("Error reading from port " + receivingPort.getName() + ": " +
							   e.toString());
			System.exit(-1);
		}
		// A -1 result is reported but still returned as the received count.
		if(nBytesRead == -1)
		{
			System.err.println(">>> Received EOF on port " + receivingPort.getName() + " <<<");
		}
		// The recorded timeout is the calculated value even when timed reads are off.
		return new TransferStatistics((int) calculatedTimeout, dataBlock.length(),
									  nBytesRead);
	}

	static String padInt(int i, int minSize) {
		return pad(Integer.toString(i), minSize);
	}

	static String pad(String s, int minSize) {
		int padSize = minSize - s.length();
		// Strings that already reach minSize are returned unchanged, so wide values push later
		// columns to the right.
		if(padSize <= 0)
			return s;
		return ("                 " +
				"                                         " +
				"                  ").substring(1, padSize) + s;
	}

	// reports serial events signalled on the ports
	public void serialEvent(SerialPortEvent ev)
	{
		// Only framing-error notification is turned on in main; any other event type falls to the
		// default message.
		switch(ev.getEventType())
		{
		case SerialPortEvent.FE:
			System.out.println("FRAMING ERROR");
			break;
		default:
			System.out.println("Some other error");
		}
	}
}
