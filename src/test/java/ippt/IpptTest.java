/*
 * Drives ippt.ippt_2 through its command prompt in a child JVM whose only parallel port is the
 * stub printer file. Each test types commands and waits for their replies. Some tests also read
 * back the bytes that reached the file. One test deletes the file to put the stub printer into
 * error.
 */
package ippt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.Console;

public class IpptTest {

	private File printer;
	private Console console;

	/** ippt_2 on a parallel port whose printer is an empty temporary file. */
	@Before
	public void start() throws Exception {
		// The stub treats an existing file as a selected printer, so the file is created before
		// the program starts.
		printer = File.createTempFile("printer", null);
		// The file's path is both the only parallel port listed by the JVM option and the port
		// that ippt opens.
		console = new Console("-Djavax.comm.parallel=" + printer, "ippt.ippt_2", printer.getPath());
		// Waiting for the prompt first moves past the banner, so later matches start after it.
		console.await("Enter commands");
	}

	@After
	public void stop() {
		console.close();
		// Returns false, which is ignored, after missingPrinterFailsWrites has already deleted the
		// file.
		printer.delete();
	}

	private String printed() throws Exception {
		return new String(Files.readAllBytes(printer.toPath()));
	}

	/**
	 * Last digit of each index from from to to minus one, e.g. digits(8, 12) gives "8901".
	 */
	private static String digits(int from, int to) {
		String s = "";
		for(int i = from; i < to; i++)
			s += i % 10;
		return s;
	}

	@Test
	public void listsPortsAndPrintsUsage() throws Exception {
		try(Console list = new Console("ippt.ippt_2", "-l"); Console usage = new Console("ippt.ippt_2", "?")) {
			list.await("Listing all known parallel ports \n\n  /dev/lp0\n");
			usage.await("Usage:  java ippt [-l] [parallel port device]");
		}
	}

	@Test
	public void writesPatternsToThePrinter() throws Exception {
		console.run("write 25", "Wrote 25 bytes");
		console.run("write 150 -nl", "Wrote 150 bytes");
		console.run("suspend 12", "Wrote 12 bytes");
		console.run("ff", "Wrote form feed to port");
		String lines = "\n\r\n\r" + digits(0, 70) + "\n\r" + digits(70, 140) + "\n\r" + digits(140, 150);
		// The file is the exact concatenation of every write in order: the 150-byte pattern
		// restarts at 0, breaks every 70 digits with \n\r pairs, and is followed by the 12 letters
		// and the form feed.
		assertEquals(digits(0, 25) + lines + "\n\r".repeat(7) + "@ABCDEFGHI@A\f", printed());
	}

	@Test
	public void reportsPrinterLinesAndState() throws Exception {
		// With the file present the stub reports the printer selected and not in error; paper out,
		// busy and timed out are fixed off.
		console.run("po", "Paper Out       (PO) <off>");
		console.run("pb", "Printer Busy     (PB) <off>");
		console.run("pe", "Printer Error    (PE) <off>");
		console.run("sel", "Printer Selected (SEL) <on>");
		console.run("to", "Timed out       (TO) <off>");
		// Lines that are on print in capitals and lines that are off in lower case.
		console.run("state", "SEL  po  pb  pe  to  ");
	}

	@Test
	public void getsAndSetsTheMode() throws Exception {
		console.run("mode", "Port mode: SPP");
		console.run("mode ecp", "Port mode: ECP");
		// Mode names are matched regardless of case.
		console.run("mode NyBbLe", "Port mode: NYBBLE");
		assertTrue(console.run("mode foo", "FAIL").contains("[ bad argument ]"));
		// The failed set left the mode unchanged.
		console.run("mode", "Port mode: NYBBLE");
	}

	@Test
	public void getsAndSetsTheBufferSize() throws Exception {
		console.run("buf", "Output buffer size: 4096 bytes");
		console.run("buf 1024", "Output buffer size: 1024 bytes");
		// Words after the size are ignored.
		console.run("buf 2048 a b c d e f g h i j", "Output buffer size: 2048 bytes");
		assertTrue(console.run("buf x", "FAIL").contains("[ bad argument ]"));
	}

	@Test
	public void notifiesOnBufferEmpty() throws Exception {
		console.run("notify be on", "Will notify on buffer empty");
		// The stub raises a buffer event after every successful write.
		console.run("write 3", "EVENT Buffer Empty");
		console.run("notify be off", "Won't notify on buffer empty");
		console.run("notify none", "Event notification disabled");
		assertTrue(console.run("notify be maybe", "FAIL").contains("[ bad argument ]"));
	}

	@Test
	public void missingPrinterFailsWrites() throws Exception {
		// Deleting the file puts the stub printer in error; the assertion makes sure it really is
		// gone.
		assertTrue(printer.delete());
		// Error notification must be on before the write, or the stub posts no event.
		console.run("notify pe on", "Will notify on port error");
		assertTrue(console.run("write 5", "<flushing command input queue>").contains("IOException"));
		console.run("pe", "Printer Error    (PE) <on>");
		console.run("sel", "Printer Selected (SEL) <off>");
		// The event arrives on the port's event thread, so it is searched for in all output rather
		// than in one reply.
		assertTrue(console.shown().contains("EVENT Port Error"));
		// The stub checks the file before opening it for append, so a failing write does not
		// create it again.
		assertFalse(printer.exists());
	}

	@Test
	public void badNumberFlushesTheQueue() throws Exception {
		// Both lines are typed at once; the failing first command flushes the queued second one.
		console.run("write x\nwrite 2", "Command:  \"write x\"  Status:  FAIL  <flushing command input queue>");
		console.run("bogus", "?Unrecognized command (type 'h' or '?' for help)");
		console.run("h", "buf [<n>]               - set/get output buffer size");
		console.run("write 3", "Wrote 3 bytes");
		// Only the later "write 3" reached the printer, starting the pattern at 0.
		assertEquals("012", printed());
		console.run("q", "exiting...");
		assertEquals(255, console.exitStatus());
	}
}
