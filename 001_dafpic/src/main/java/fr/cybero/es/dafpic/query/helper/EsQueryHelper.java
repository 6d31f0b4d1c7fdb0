package fr.cybero.es.dafpic.query.helper;

import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.api.Framework;

/**
 * Runs NXQL on the Elasticsearch index and returns the matching documents from the repository.
 */
public final class EsQueryHelper {

    /** Number of hits returned when the caller gives no limit. */
    public static final int DEFAULT_LIMIT = 10;

    private EsQueryHelper() {
    }

    public static DocumentModelList query(CoreSession session, String nxql) {
        return query(session, nxql, DEFAULT_LIMIT);
    }

    /**
     * @return the repository documents of at most limit hits
     */
    public static DocumentModelList query(CoreSession session, String nxql, int limit) {
        DocumentModelList docs = new DocumentModelListImpl();
        for (Map<String, Object> source : search(nxql, limit)) {
            // The index supplies only ids. Each hit is fetched again through the caller's session,
            // in hit order, with one repository call per hit.
            docs.add(session.getDocument(new IdRef((String) source.get("ecm:uuid"))));
        }
        return docs;
    }

    /**
     * @return the indexed sources of at most limit hits
     */
    public static List<Map<String, Object>> search(String nxql, int limit) {
        // The limit is passed through as given. The NXQL ORDER BY sets which hits fall inside it:
        // DESC on ttc:webid with limit 1 keeps only "contact-2".
        return Framework.getService(ElasticSearchService.class).query(nxql, limit);
    }

}
