/*
 * Stands in for javax.comm here (see README): receives a serial port's events.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent ev);
}
