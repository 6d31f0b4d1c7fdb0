/* Stand-in for the maker's platform library document helper (used by parts 001 and 002). */
package fr.cybero.ecm.platform.core.helper;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.Filter;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

public final class CyberoDocumentHelper {

	private CyberoDocumentHelper() {
	}

	/**
	 * The ancestors of the document that the filter accepts, nearest first. The two flags of the
	 * maker's helper have no effect on the stand-in repository, which has no permissions.
	 */
	public static DocumentModelList getParentList(CoreSession session, DocumentModel doc, Filter filter, boolean unrestricted,
			boolean includeRoot) {
		DocumentModelList parents = new DocumentModelListImpl();
		for (DocumentRef ref = doc.getParentRef(); ref != null;) {
			DocumentModel parent = session.getDocument(ref);
			if (filter.accept(parent)) {
				parents.add(parent);
			}
			ref = parent.getParentRef();
		}
		return parents;
	}

	/** Saves the document; the stand-in repository has no events nor versioning to silence. */
	public static DocumentModel saveDocumentSilently(CoreSession session, DocumentModel doc, boolean versioning) {
		return session.saveDocument(doc);
	}
}
