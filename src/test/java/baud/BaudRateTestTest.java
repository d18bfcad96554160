/*
 * Runs baud.BaudRateTest in its own JVM against the stub serial ports and checks the printed
 * ladder table row by row. Each test passes its own arguments and expects its own ladder header.
 * The argument "1" selects the staggered ladder and "3" selects timed reads, as their headers
 * show. A run whose port is not listed must end with status 255 and print no rows.
 */
package baud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.Console;

public class BaudRateTestTest {

	// BAUD A, BAUD B, then sent, received, timeout and result each way
	private static final Pattern ROW = Pattern.compile(
		"(?m)^ *(\\d+) +(\\d+) +512 +(\\d+) +\\d+ +(OK|FAIL) +512 +(\\d+) +\\d+ +(OK|FAIL)$");

	/**
	 * Waits for the program to exit with the given status first, so the returned text is
	 * everything it printed.
	 */
	private static String ladder(int status, String... args) throws Exception {
		try(Console console = new Console(args)) {
			assertEquals(status, console.exitStatus());
			return console.shown();
		}
	}

	/** Checks every row: a block arrives whole and intact both ways exactly when the rates match. */
	private static int rows(String shown) {
		// Groups 1 and 2 are the two rates; groups 3 to 6 are the received count and result for
		// each direction.
		Matcher row = ROW.matcher(shown);
		int rows = 0;
		for(; row.find(); rows++) {
			boolean same = row.group(1).equals(row.group(2));
			// The whole matched row is the failure message, so a wrong result names its rates.
			assertEquals(row.group(0), same ? "OK" : "FAIL", row.group(4));
			assertEquals(row.group(0), same ? "OK" : "FAIL", row.group(6));
			// A FAIL row still receives all 512 bytes: the stub delivers every byte at differing
			// rates and only inverts it, so failure shows in the content, not the count.
			assertEquals(row.group(0), "512", row.group(3));
			assertEquals(row.group(0), "512", row.group(5));
		}
		return rows;
	}

	@Test
	public void plainLadderSendsBothWaysAtEveryRate() throws Exception {
		String shown = ladder(0, "baud.BaudRateTest");
		assertTrue(shown, shown.contains("Variable Baud Rate Bi-Directional Serial Transfer Test"));
		assertTrue(shown, shown.contains("Not using staggered baud ladder\nNot using timed reads"));
		for(int baud : BaudRateTest.baudTable)
			assertTrue(shown, Pattern.compile("(?m)^ *" + baud + " +" + baud + " ").matcher(shown).find());
		assertEquals(shown, 11, rows(shown));
	}

	@Test
	public void staggeredLadderFailsWhereTheRatesDiffer() throws Exception {
		String shown = ladder(0, "baud.BaudRateTest", "1");
		assertTrue(shown, shown.contains("Using staggered baud ladder\nNot using timed reads"));
		// The staggered ladder adds rows whose rates differ, and the stub raises a framing error
		// for each of those transfers.
		assertEquals(shown, 21, rows(shown));
		assertTrue(shown, shown.contains("FRAMING ERROR"));
	}

	@Test
	public void timedReadsReceiveEveryBlock() throws Exception {
		String shown = ladder(0, "baud.BaudRateTest", "3");
		assertTrue(shown, shown.contains("Not using staggered baud ladder\nUsing timed reads"));
		// No line may mention an error anywhere in the run.
		assertTrue(shown, !shown.contains("Error"));
		assertEquals(shown, 11, rows(shown));
	}

	@Test
	public void missingPortEndsTheRun() throws Exception {
		// The JVM option lists only /dev/ttyS0, so /dev/term/a does not exist, opening it fails
		// and the program exits with 255 before printing any row.
		String shown = ladder(255, "-Djavax.comm.serial=/dev/ttyS0", "baud.BaudRateTest");
		assertTrue(shown, shown.contains("Error opening /dev/term/a"));
		assertTrue(shown, !ROW.matcher(shown).find());
	}
}
