/* Stand-in for the Nuxeo Platform's ClientException (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
