/* Stand-in for the Nuxeo Platform's DocumentException (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

public class DocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentException(String message) {
		super(message);
	}
}
