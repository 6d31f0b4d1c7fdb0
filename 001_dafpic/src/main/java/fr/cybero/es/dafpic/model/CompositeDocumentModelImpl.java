package fr.cybero.es.dafpic.model;

import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;

/**
 * A document rebuilt from an Elasticsearch source, holding the documents that were denormalized
 * into it (such as its agency) under their field names.
 */
public class CompositeDocumentModelImpl extends DocumentModelImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the source field name, such as "stage:agence". A second document set under the same
     * name replaces the first.
     */
    protected Map<String, DocumentModel> linkedDocuments = new HashMap<String, DocumentModel>();

    /**
     * Copies the document: its identity, lifecycle state and properties.
     */
    public CompositeDocumentModelImpl(DocumentModelImpl doc) {
        super(doc.getSessionId(), doc.getType(), doc.getId(), doc.getPath(), doc.getRef(), doc.getParentRef(), doc.getSchemas(),
                doc.getFacets(), null, doc.getRepositoryName(), doc.isProxy());
        prefetchCurrentLifecycleState(doc.getCurrentLifeCycleState());
        copyContent(doc);
    }

    public void setLinkedDocument(String name, DocumentModel doc) {
        linkedDocuments.put(name, doc);
    }

    public DocumentModel getLinkedDocument(String name) {
        // Returns null when nothing was linked under that name, as for a Stage with no Agence
        // above it.
        return linkedDocuments.get(name);
    }

}
