/* Stand-in for the Nuxeo web UI base of beans bound to the current document (host of part 002). */
package org.nuxeo.ecm.platform.ui.web.invalidations;

import java.util.Objects;

import org.nuxeo.ecm.core.api.DocumentModel;

public abstract class DocumentContextBoundActionBean {

	private DocumentModel currentDocument;

	protected DocumentModel getCurrentDocument() {
		return currentDocument;
	}

	/** Called by the host when the current document is set; a new document resets the bean's cache. */
	public void setCurrentDocument(DocumentModel currentDocument) {
		if (this.currentDocument == null || currentDocument == null || !Objects.equals(currentDocument.getRef(), this.currentDocument.getRef())) {
			resetBeanCache(currentDocument);
		}
		this.currentDocument = currentDocument;
	}

	protected abstract void resetBeanCache(DocumentModel newCurrentDocumentModel);
}
