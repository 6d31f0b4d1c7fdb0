/* Stand-in for the Nuxeo automation host's OperationException (host of part 002). */
package org.nuxeo.ecm.automation;

public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
