/* Stand-in for the Nuxeo Platform's prefixed field name (host of part 001). */
package org.nuxeo.ecm.core.schema.types;

public class QName {

	private final String prefix;

	private final String localName;

	public QName(String prefix, String localName) {
		this.prefix = prefix;
		this.localName = localName;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * An empty prefix still gives ":name" here, whereas the Nuxeo QName returns the bare local
	 * name.
	 */
	public String getPrefixedName() {
		return prefix + ":" + localName;
	}
}
