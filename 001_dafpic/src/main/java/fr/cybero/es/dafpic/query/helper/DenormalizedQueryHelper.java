package fr.cybero.es.dafpic.query.helper;

import fr.cybero.es.dafpic.reader.DafpicJsonDocumentModelReader;

import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

/**
 * Runs NXQL on the Elasticsearch index and rebuilds each hit from its denormalized source, without
 * a repository query.
 */
public final class DenormalizedQueryHelper {

    private DenormalizedQueryHelper() {
    }

    /**
     * @return the hits as composite documents holding their linked documents
     */
    public static DocumentModelList query(CoreSession session, String nxql) {
        DocumentModelList docs = new DocumentModelListImpl();
        // Capped at DEFAULT_LIMIT, 10 hits, so further matches are dropped without notice.
        for (Map<String, Object> source : EsQueryHelper.search(nxql, EsQueryHelper.DEFAULT_LIMIT)) {
            // Built from the indexed source alone, so each document is as it was when last
            // indexed.
            docs.add(new DafpicJsonDocumentModelReader(session.getSessionId(), source).getDocumentModel());
        }
        return docs;
    }

}
