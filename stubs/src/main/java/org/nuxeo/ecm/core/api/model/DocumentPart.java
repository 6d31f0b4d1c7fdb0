/* Stand-in for the Nuxeo Platform's properties of one schema of a document (host of part 001). */
package org.nuxeo.ecm.core.api.model;

import java.util.List;

import org.nuxeo.ecm.core.schema.types.Schema;

public class DocumentPart {

	private final Schema schema;

	private final List<Property> children;

	public DocumentPart(Schema schema, List<Property> children) {
		this.schema = schema;
		this.children = children;
	}

	public Schema getSchema() {
		return schema;
	}

	public List<Property> getChildren() {
		return children;
	}
}
