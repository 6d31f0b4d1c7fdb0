/* Stand-in for the Nuxeo automation client document service (part 004): sets a property of a document on the server. */
package org.nuxeo.ecm.automation.client.adapters;

import org.nuxeo.ecm.automation.client.model.Document;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;

public class DocumentService {

	private final CoreSession server;

	public DocumentService(CoreSession server) {
		this.server = server;
	}

	public Document setProperty(Document doc, String key, String value) throws Exception {
		DocumentModel model = server.getDocument(new IdRef(doc.getId()));
		model.setPropertyValue(key, value);
		server.saveDocument(model);
		return doc;
	}
}
