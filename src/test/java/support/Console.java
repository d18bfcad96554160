package support;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the programs in its own JVM, as a user starts it, types at its prompt and reads what
 * it prints, with the terminal's escape codes taken out.
 */
public class Console implements AutoCloseable {

	private static final long WAIT_MS = 20000;

	private final Process process;
	private final PrintWriter keyboard;
	private final StringBuffer output = new StringBuffer();
	private final Thread reader;
	private int seen;

	/** JVM options, then the class and its arguments. */
	public Console(String... command) throws IOException {
		List<String> line = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path")));
		line.addAll(Arrays.asList(command));
		process = new ProcessBuilder(line).redirectErrorStream(true).start();
		keyboard = new PrintWriter(process.getOutputStream(), true);
		reader = new Thread(() -> {
			try(Reader in = new InputStreamReader(process.getInputStream())) {
				for(int c = in.read(); c != -1; c = in.read())
					output.append((char) c);
			} catch(IOException e) {
				output.append(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Types the line, then waits for the text as {@link #await} does. */
	public String run(String line, String text) throws InterruptedException {
		keyboard.println(line);
		return await(text);
	}

	/**
	 * Waits for the text to show after what the last wait found, and returns what was printed up
	 * to its end.
	 */
	public String await(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while(true) {
			String shown = shown();
			int at = shown.indexOf(text, seen);
			if(at >= 0) {
				String part = shown.substring(seen, at + text.length());
				seen = at + text.length();
				return part;
			}
			if(System.currentTimeMillis() > end)
				throw new AssertionError("\"" + text + "\" not shown in:\n" + shown.substring(seen));
			Thread.sleep(50);
		}
	}

	/** Waits for the program to end and returns its exit status. */
	public int exitStatus() throws InterruptedException {
		if(!process.waitFor(120, TimeUnit.SECONDS))
			throw new AssertionError("still running:\n" + shown());
		reader.join(10000);
		return process.exitValue();
	}

	public String shown() {
		return output.toString().replaceAll("\033\\[[0-9;]*[A-Za-z]", "");
	}

	public void close() {
		process.destroyForcibly();
	}
}
