/* Stand-in for the Nuxeo Platform's schema field (host of part 001). */
package org.nuxeo.ecm.core.schema.types;

public class Field {

	private final QName name;

	public Field(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}
}
