/*
 * Stands in for javax.comm here (see README): thrown when no port of that name is listed.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

	NoSuchPortException(String message) {
		super(message);
	}
}
