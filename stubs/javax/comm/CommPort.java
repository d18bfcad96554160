/*
 * Stands in for javax.comm here (see README): these machines have no serial or parallel ports and
 * no registry serves the API, so each port is an object of this process. What the ports share:
 * name, owner, buffer sizes and the thread that delivers their events.
 */
package javax.comm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CommPort {

	final String name;
	String owner;
	private int inputBufferSize = 4096;
	private int outputBufferSize = 4096;
	private boolean outputEmptyPending;

	// events reach the listener in order on the port's own thread, as a driver's event thread would
	private final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "events " + getName());
		thread.setDaemon(true);
		return thread;
	});

	CommPort(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInputBufferSize(int size) {
		inputBufferSize = size;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	public void setOutputBufferSize(int size) {
		outputBufferSize = size;
	}

	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	void post(Runnable event) {
		events.execute(event);
	}

	// an output-empty event is not raised again while one is still waiting to be delivered
	synchronized void postOutputEmpty(Runnable event) {
		if(outputEmptyPending)
			return;
		outputEmptyPending = true;
		post(() -> {
			synchronized(this) {
				outputEmptyPending = false;
			}
			event.run();
		});
	}
}
