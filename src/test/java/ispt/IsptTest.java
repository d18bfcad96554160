/*
 * Drives ispt.ispt_2 in a child JVM against the stub's two default serial ports, /dev/term/a and
 * /dev/term/b, which a null-modem cable joins. Bytes written on one port appear as events on the
 * other. Handshake pins set on one end are read on the other. The tests check chosen ports, data,
 * pins, settings and line conditions such as rate mismatch and break. Other tests run a single
 * looped-back port and the error paths, ending with the exit status.
 */
package ispt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Console;

public class IsptTest {

	/** ispt_2 on both ends of the null-modem cable. */
	private static Console twoPorts() throws Exception {
		// Port A is /dev/term/a and port B is /dev/term/b; the stub pairs them, so A's writes
		// arrive at B.
		Console console = new Console("ispt.ispt_2", "/dev/term/a", "/dev/term/b");
		// Auto read is on from the start, so received data is reported as events without a read
		// command.
		console.await("Auto Read Mode Enabled");
		return console;
	}

	@Test
	public void listsPortsAndPrintsUsage() throws Exception {
		try(Console list = new Console("ispt.ispt_2", "-l"); Console usage = new Console("ispt.ispt_2", "?")) {
			list.await("Listing all known serial ports \n\n  /dev/term/a\n  /dev/term/b\n");
			usage.await("Usage:  java ispt -l | portA device [portB device]");
		}
	}

	@Test
	public void choosesPortsFromTheList() throws Exception {
		try(Console console = new Console("ispt.ispt_2")) {
			// With two ports listed, 3 is out of range and choosing the same port twice is
			// refused.
			console.await("  1. /dev/term/a\n  2. /dev/term/b\n");
			console.run("3", "Value out of range.  Try again");
			console.run("1,1", "Value out of range.  Try again");
			console.run("1, 2", "A: /dev/term/a\nB: /dev/term/b");
			console.run("b", "[ Default port now: B ]");
		}
	}

	@Test
	public void dataCrossesTheCable() throws Exception {
		try(Console console = twoPorts()) {
			// The pattern runs through A to Z and wraps to AB; the dump shows 16 bytes a row and
			// pads the last row with --.
			console.run("write 28", "[B]  EVENT Received 28 bytes:\n0000: 41 42 43 44 45 46 47 48  49 4a 4b 4c 4d 4e 4f 50  ABCDEFGHIJKLMNOP\n" +
						"0010: 51 52 53 54 55 56 57 58  59 5a 41 42 -- -- -- --  QRSTUVWXYZAB");
			// Written from B, the five bytes arrive at A as lowercase letters.
			console.run("b write 5 c", "[A]  EVENT Received 5 bytes:\n0000: 61 62 63 64 65 --");
			// The 11 characters arrive as 12 bytes.
			console.run("send \"hello there\"", "[B]  EVENT Received 12 bytes:");
			console.await("hello there.");
			// Eleven one-letter words arrive as 22 bytes.
			console.run("send a b c d e f g h i j k", "[B]  EVENT Received 22 bytes:");
			console.run("auto", "Auto Read Mode Disabled");
			// With auto read off, arriving data gives only a data-available event and stays queued
			// until read.
			console.run("write 3", "[B]  EVENT Data available");
			console.run("b read", "[B]  Received 3 bytes");
			console.run("b avail", "[B]  0 bytes available");
			console.run("b dump", "[B]  EVENT Received 3 bytes:\n0000: 41 42 43 --");
			console.run("b", "[ Default port now: B ]");
			// Nothing is waiting on B, so the read stays queued until "/" cancels it.
			console.run("read", "Queing to [B]");
			console.run("/", "[B]  Read operation cancelled by user");
			console.run("a", "[ Default port now: A ]");
			console.run("read", "Queing to [A]");
			console.run("a /", "[A]  Read operation cancelled by user");
			// The stub raises data available only when bytes reach an empty input, so it is shown
			// once.
			assertEquals(1, console.shown().split("EVENT Data available", -1).length - 1);
		}
	}

	@Test
	public void handshakePinsCrossTheCable() throws Exception {
		try(Console console = twoPorts()) {
			// Opening a stub port turns on its RTS and DTR, so every handshake line reads on; RI
			// is always off in the stub.
			console.run("pins", "[A]  DTR  DSR  RTS  CTS  CD  ri  ");
			// A's RTS drives B's CTS, so turning it off reaches B as both a state and an event.
			console.run("rts off", "[A]  RTS <off>");
			console.run("b cts", "[B]  CTS <off>");
			assertTrue(console.shown().contains("[B]  EVENT CTS changed to <low>"));
			// B's DTR drives A's DSR and CD, and 0 is accepted as off.
			console.run("b dtr 0", "[B]  DTR <off>");
			console.run("dsr", "[A]  DSR <off>");
			console.run("cd", "[A]  CD <off>");
			console.run("dtr on", "[A]  DTR <on>");
			// A's CTS follows B's RTS, which is still on.
			console.run("cts", "[A]  CTS <on>");
			console.run("ri", "[A]  RI <off>");
		}
	}

	@Test
	public void settingsAreReportedBack() throws Exception {
		try(Console console = twoPorts()) {
			console.run("timeout 500", "Receive timeout: 500 ms");
			console.run("timeout disable", "Receive timeout: <disabled>");
			console.run("thresh 8", "Receive threshold: 8 bytes");
			console.run("frame 10", "Framing byte = \"\n\" ASCII: 10 ( 0xa )");
			console.run("frame none", "Receive framing: <disabled>");
			console.run("flow hw in", "Flow control ( hw in,  -out )");
			console.run("flow sw", "Flow control ( sw in,  sw out )");
			console.run("flow none", "Flow control ( -in,  -out )");
			// Parameters print as rate, data bits, parity and stop bits; parity 0 is none, and
			// even parity shows as 2.
			console.run("baud 19200", "Serial parameters: 19200,8,0,1");
			console.run("parity even", "Serial parameters: 19200,8,2,1");
			console.run("stopbits 2", "Serial parameters: 19200,8,2,2");
			console.run("ibuf 512", "Input buffer size: 512 bytes");
			console.run("obuf 256", "Output buffer size: 256 bytes");
			console.run("notify none", "Event notification disabled");
			console.run("notify all", "Will notify of all events");
			console.run("notify cts off", "Won't notify of CTS changes");
			console.run("notify ri on", "Will notify of RI changes");
		}
	}

	@Test
	public void lineConditionsReachThePeer() throws Exception {
		try(Console console = twoPorts()) {
			// XON and XOFF each send one control byte, 0x11 and 0x13, to B.
			console.run("xon", "[B]  EVENT Received 1 bytes:\n0000: 11 --");
			console.run("xoff", "[B]  EVENT Received 1 bytes:\n0000: 13 --");
			console.run("b baud 2400", "Serial parameters: 2400,8,0,1");
			// B is now at 2400 while A stays at the default 9600, so the stub inverts each byte
			// and raises a framing error: 0x41 arrives as 0xbe.
			String shown = console.run("write 4", "[B]  EVENT Received 4 bytes:\n0000: be bd bc bb --");
			assertTrue(shown, shown.contains("[B]  EVENT Framing error occurred"));
			// The stub sleeps for the break length, then raises the break event on the peer.
			console.run("break 100", "[B]  EVENT Break interrupt occurred");
		}
	}

	@Test
	public void onePortBehindALoopbackPlug() throws Exception {
		// With one serial port listed, the stub joins it to itself, so port B does not exist and
		// A's writes come back to A.
		try(Console console = new Console("-Djavax.comm.serial=/dev/term/a", "ispt.ispt_2", "/dev/term/a")) {
			console.run("b", "?Command not valid for single-port mode");
			console.run("write 10", "[A]  EVENT Received 10 bytes:\n0000: 41 42 43 44 45 46 47 48  49 4a --");
		}
	}

	@Test
	public void errorPaths() throws Exception {
		try(Console console = twoPorts()) {
			// The queued "write 2" is flushed; the last assertion checks that it never ran.
			console.run("write x\nwrite 2", "Command:  \"write x\"  Status:  FAIL  <flushing command input queue>");
			console.run("rts maybe", "[A]  [ Illegal argument 'maybe' ]");
			console.run("parity foo", "[A]  [ bad argument ]                   \"parity foo\"                FAIL");
			console.run("stopbits 3", "[A]  [ bad argument ]                   \"stopbits 3\"                FAIL");
			console.run("baud x", "[A]  [ bad argument ]                   \"baud x\"                    FAIL");
			console.run("break", "[A]  [ missing argument ]");
			console.run("bogus", "?Unrecognized command (type 'h' or '?' for help)");
			// With auto read off, the three bytes B writes wait at A until "read 2" takes two of
			// them.
			console.run("auto", "Auto Read Mode Disabled");
			console.run("b write 3", "[B]  Wrote 3 bytes");
			console.run("read 2", "[A]  Received 2 bytes");
			// The dump shows only the two bytes read.
			console.run("dump 5", "[A]  EVENT Received 2 bytes:\n0000: 41 42 --");
			console.run("dump x", "Command:  \"dump x\"  Status:  FAIL  <flushing command input queue>");
			console.run("h", "[<port>] stopbits [ 1 | 2 | 1.5 ]  - set/get stop bits on port");
			console.run("q", "exiting...");
			// Quitting ends the program with status 255.
			assertEquals(255, console.exitStatus());
			assertTrue(!console.shown().contains("Wrote 2 bytes"));
		}
	}
}
