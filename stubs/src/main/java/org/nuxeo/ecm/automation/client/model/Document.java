/* Stand-in for the Nuxeo automation client's document (part 004): a reference to a server document. */
package org.nuxeo.ecm.automation.client.model;

public class Document {

	private final String id;

	public Document(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
