/*
 * Stands in for javax.comm here (see README): one event of a parallel port.
 */
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {

	public static final int PAR_EV_ERROR = 1;
	public static final int PAR_EV_BUFFER = 2;

	private final int eventType;

	ParallelPortEvent(ParallelPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
