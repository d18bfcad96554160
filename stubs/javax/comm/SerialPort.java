/*
 * Stands in for javax.comm here (see README): a serial port joined to its peer by a null-modem
 * cable (or to itself by a loopback plug). Written bytes arrive at once in the peer's input; RTS
 * drives the peer's CTS, DTR its DSR and CD.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {

	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;

	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	SerialPort peer;
	private int baudRate = 9600;
	private int dataBits = 8;
	private int stopBits = STOPBITS_1;
	private int parity = PARITY_NONE;
	private int flowControlMode = FLOWCONTROL_NONE;
	// -1 while disabled
	private int receiveThreshold = -1;
	private int receiveTimeout = -1;
	private int receiveFramingByte = -1;
	private volatile boolean rts;
	private volatile boolean dtr;
	private byte[] input = new byte[0];
	private SerialPortEventListener listener;
	private final boolean[] notifying = new boolean[SerialPortEvent.BI + 1];

	SerialPort(String name) {
		super(name);
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException {
		if(baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < STOPBITS_1 ||
		   stopBits > STOPBITS_1_5 || parity < PARITY_NONE || parity > PARITY_SPACE)
			throw new UnsupportedCommOperationException("Unsupported serial parameters: " + baudRate +
														"," + dataBits + "," + stopBits + "," + parity);
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		flowControlMode = mode;
	}

	public int getFlowControlMode() {
		return flowControlMode;
	}

	public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException {
		if(threshold < 0)
			throw new UnsupportedCommOperationException("Negative receive threshold");
		receiveThreshold = threshold;
	}

	public void disableReceiveThreshold() {
		receiveThreshold = -1;
	}

	public boolean isReceiveThresholdEnabled() {
		return receiveThreshold >= 0;
	}

	public int getReceiveThreshold() {
		return Math.max(receiveThreshold, 0);
	}

	public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
		if(timeout < 0)
			throw new UnsupportedCommOperationException("Negative receive timeout");
		receiveTimeout = timeout;
	}

	public void disableReceiveTimeout() {
		receiveTimeout = -1;
	}

	public boolean isReceiveTimeoutEnabled() {
		return receiveTimeout >= 0;
	}

	public int getReceiveTimeout() {
		return Math.max(receiveTimeout, 0);
	}

	public void enableReceiveFraming(int framingByte) throws UnsupportedCommOperationException {
		receiveFramingByte = framingByte & 0xFF;
	}

	public void disableReceiveFraming() {
		receiveFramingByte = -1;
	}

	public boolean isReceiveFramingEnabled() {
		return receiveFramingByte >= 0;
	}

	public int getReceiveFramingByte() {
		return Math.max(receiveFramingByte, 0);
	}

	public void setRTS(boolean state) {
		boolean old = rts;
		rts = state;
		if(old != state)
			peer.raise(SerialPortEvent.CTS, state);
	}

	public void setDTR(boolean state) {
		boolean old = dtr;
		dtr = state;
		if(old != state) {
			peer.raise(SerialPortEvent.DSR, state);
			peer.raise(SerialPortEvent.CD, state);
		}
	}

	public boolean isRTS() {
		return rts;
	}

	public boolean isDTR() {
		return dtr;
	}

	public boolean isCTS() {
		return peer.rts;
	}

	public boolean isDSR() {
		return peer.dtr;
	}

	public boolean isCD() {
		return peer.dtr;
	}

	/**
	 * Fixed off in this stub, unlike javax.comm, whose SerialPort reports the ring indicator line
	 * of the hardware.
	 */
	public boolean isRI() {
		return false;
	}

	public void sendBreak(int millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		peer.raise(SerialPortEvent.BI, true);
	}

	public synchronized void addEventListener(SerialPortEventListener listener)
		throws TooManyListenersException {
		if(this.listener != null)
			throw new TooManyListenersException("Port " + name + " has a listener");
		this.listener = listener;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifying[SerialPortEvent.DATA_AVAILABLE] = enable;
	}

	public void notifyOnOutputEmpty(boolean enable) {
		notifying[SerialPortEvent.OUTPUT_BUFFER_EMPTY] = enable;
	}

	public void notifyOnCTS(boolean enable) {
		notifying[SerialPortEvent.CTS] = enable;
	}

	public void notifyOnDSR(boolean enable) {
		notifying[SerialPortEvent.DSR] = enable;
	}

	public void notifyOnRingIndicator(boolean enable) {
		notifying[SerialPortEvent.RI] = enable;
	}

	public void notifyOnCarrierDetect(boolean enable) {
		notifying[SerialPortEvent.CD] = enable;
	}

	public void notifyOnOverrunError(boolean enable) {
		notifying[SerialPortEvent.OE] = enable;
	}

	public void notifyOnParityError(boolean enable) {
		notifying[SerialPortEvent.PE] = enable;
	}

	public void notifyOnFramingError(boolean enable) {
		notifying[SerialPortEvent.FE] = enable;
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		notifying[SerialPortEvent.BI] = enable;
	}

	private synchronized void raise(int type, boolean newValue) {
		if(listener == null || !notifying[type])
			return;
		SerialPortEventListener target = listener;
		SerialPortEvent ev = new SerialPortEvent(this, type, newValue);
		if(type == SerialPortEvent.OUTPUT_BUFFER_EMPTY)
			postOutputEmpty(() -> target.serialEvent(ev));
		else
			post(() -> target.serialEvent(ev));
	}

	public InputStream getInputStream() throws IOException {
		return new InputStream() {
			public int available() {
				synchronized(SerialPort.this) {
					return input.length;
				}
			}

			public int read() throws IOException {
				byte[] b = new byte[1];
				return (read(b, 0, 1) == 1) ? (b[0] & 0xFF) : -1;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return receive(b, off, len);
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				send(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	// A byte sent while the two ends' baud rates differ arrives inverted, with a framing error;
	// differing parity only raises a parity error.
	private void send(byte[] data) {
		boolean framingError = baudRate != peer.baudRate;
		if(framingError)
			for(int i = 0; i < data.length; i++)
				data[i] ^= 0xFF;
		peer.arrive(data, framingError, parity != peer.parity);
		// Output empty is raised straight after each write, since the stub has no transmit buffer
		// to drain, whereas a real port raises it when its output buffer empties.
		raise(SerialPortEvent.OUTPUT_BUFFER_EMPTY, true);
	}

	private void arrive(byte[] data, boolean framingError, boolean parityError) {
		boolean wasEmpty;
		synchronized(this) {
			wasEmpty = input.length == 0;
			byte[] joined = Arrays.copyOf(input, input.length + data.length);
			System.arraycopy(data, 0, joined, input.length, data.length);
			input = joined;
			notifyAll();
		}
		if(framingError)
			raise(SerialPortEvent.FE, true);
		if(parityError)
			raise(SerialPortEvent.PE, true);
		if(wasEmpty && data.length > 0)
			raise(SerialPortEvent.DATA_AVAILABLE, true);
	}

	// Returns at once when the receive threshold (1 byte while disabled, at most len) is waiting;
	// else waits for it, or until the receive timeout passes, and returns what is there.
	private synchronized int receive(byte[] b, int off, int len) throws IOException {
		int wanted = Math.min(isReceiveThresholdEnabled() ? receiveThreshold : 1, len);
		long end = System.currentTimeMillis() + receiveTimeout;
		try {
			while(input.length < wanted) {
				long left = end - System.currentTimeMillis();
				if(isReceiveTimeoutEnabled() && left <= 0)
					break;
				wait(isReceiveTimeoutEnabled() ? left : 0);
			}
		} catch(InterruptedException e) {
			throw new InterruptedIOException("Read interrupted on " + name);
		}
		int n = Math.min(input.length, len);
		System.arraycopy(input, 0, b, off, n);
		input = Arrays.copyOfRange(input, n, input.length);
		return n;
	}
}
