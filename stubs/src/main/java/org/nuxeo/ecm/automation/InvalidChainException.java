/* Stand-in for the Nuxeo automation host's InvalidChainException (host of part 002). */
package org.nuxeo.ecm.automation;

public class InvalidChainException extends OperationException {

	private static final long serialVersionUID = 1L;

	public InvalidChainException(String message, Throwable cause) {
		super(message, cause);
	}
}
