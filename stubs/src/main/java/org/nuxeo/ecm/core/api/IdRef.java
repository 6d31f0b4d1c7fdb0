/* Stand-in for the Nuxeo Platform's reference by document id (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

public class IdRef implements DocumentRef {

	private static final long serialVersionUID = 1L;

	public final String value;

	public IdRef(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdRef && value.equals(((IdRef) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
