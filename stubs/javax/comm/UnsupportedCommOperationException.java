/*
 * Stands in for javax.comm here (see README): thrown when a port refuses a setting.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

	UnsupportedCommOperationException(String message) {
		super(message);
	}
}
