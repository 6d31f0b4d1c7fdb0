/* Stand-in for the Nuxeo Platform's document list (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface DocumentModelList extends List<DocumentModel> {
}
