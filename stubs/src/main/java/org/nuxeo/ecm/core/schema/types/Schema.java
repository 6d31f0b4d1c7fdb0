/* Stand-in for the Nuxeo Platform's schema (host of part 001): its namespace prefix is its name. */
package org.nuxeo.ecm.core.schema.types;

import org.nuxeo.ecm.core.schema.Namespace;

public class Schema {

	private final Namespace namespace;

	public Schema(String name) {
		this.namespace = new Namespace(name);
	}

	public Namespace getNamespace() {
		return namespace;
	}
}
