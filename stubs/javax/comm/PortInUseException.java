/*
 * Stands in for javax.comm here (see README): thrown when the port is already open.
 */
package javax.comm;

public class PortInUseException extends Exception {

	PortInUseException(String message) {
		super(message);
	}
}
