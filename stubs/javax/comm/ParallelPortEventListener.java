/*
 * Stands in for javax.comm here (see README): receives a parallel port's events.
 */
package javax.comm;

import java.util.EventListener;

public interface ParallelPortEventListener extends EventListener {

	void parallelEvent(ParallelPortEvent ev);
}
