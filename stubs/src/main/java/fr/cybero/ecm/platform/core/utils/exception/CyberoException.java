/* Stand-in for the maker's platform library exception (used by parts 001 and 002). */
package fr.cybero.ecm.platform.core.utils.exception;

public class CyberoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CyberoException(String message) {
		super(message);
	}
}
