/*
 * Turns an Elasticsearch source map back into a document model and attaches a nested agency
 * document when the source holds one. The parent reader builds the main document. It is wrapped in
 * a CompositeDocumentModelImpl, and the map under "stage:agence" becomes a separate immutable
 * document linked under that same key. Missing values read as empty strings throughout.
 */
package fr.cybero.es.dafpic.reader;

import fr.cybero.es.dafpic.model.CompositeDocumentModelImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.elasticsearch.io.JsonDocumentModelReader;

public class DafpicJsonDocumentModelReader extends JsonDocumentModelReader {

    private static final Log log = LogFactory.getLog(DafpicJsonDocumentModelReader.class);

    /**
     * Same map handed to the parent constructor, kept here so nested entries such as the agency
     * map can be read.
     */
    protected Map<String, Object> denormalizedSource;

    /**
     * Session id stamped on every linked document built from a nested map.
     */
    protected String sessionId;

    public DafpicJsonDocumentModelReader(String sid, Map<String, Object> source) {
        super(source);
        this.denormalizedSource = source;
        this.sessionId = sid;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DocumentModel getDocumentModel() {

        // Cast assumes the parent reader returns a DocumentModelImpl, which the composite wraps.
        DocumentModelImpl documentModel =  (DocumentModelImpl) super.getDocumentModel();

        CompositeDocumentModelImpl stage = new CompositeDocumentModelImpl(documentModel);

        // The agency is read from the nested map the writer put under "stage:agence"; if that key
        // is absent, the map is null and no agency is linked.
        Map<String, Object> denormalizedAgency = (HashMap<String, Object>) this.denormalizedSource.get("stage:agence");

        if (null != denormalizedAgency) {
            stage.setLinkedDocument("stage:agence", this.getLinkedDocumentModel(denormalizedAgency));
        }

        return stage;
    }


    public DocumentModel getLinkedDocumentModel(Map<String, Object> denormalizedSource) {

        // Only checked when assertions are enabled; otherwise a null map fails on the first
        // lookup.
        assert denormalizedSource != null;

        String id = getPropertyAsString(denormalizedSource, "ecm:uuid");
        String path = getPropertyAsString(denormalizedSource, "ecm:path");
        String parentId = getPropertyAsString(denormalizedSource, "ecm:parentId");
        String repository = getPropertyAsString(denormalizedSource, "ecm:repository");

        DocumentModelImpl doc = new DocumentModelImpl(sessionId, getType(denormalizedSource), id, new Path(path),
                new IdRef(id), new IdRef(parentId), null, null, null, repository, false);

        for (String prop: denormalizedSource.keySet()) {

            // Each key must contain a colon, e.g. "dc:title" gives schema "dc" and key "title".
            String schema = prop.split(":")[0];
            String key = prop.split(":")[1];

            if (denormalizedSource.get(prop) == null) {
                continue;
            }

            String value = getPropertyAsString(denormalizedSource, prop);
            // Empty lists serialize as "[]" and are skipped like empty strings.
            if (value.isEmpty() || "[]".equals(value)) {
                continue;
            }

            // System properties are not set as schema values; only some of them are applied
            if ("ecm".equals(schema)) {
                // Any other "ecm:" key is ignored.
                switch (key) {
                    case "isProxy":
                        doc.setIsProxy(Boolean.valueOf(value));
                        break;
                    case "currentLifeCycleState":
                        doc.prefetchCurrentLifecycleState(value);
                        break;
                }
            } else {
                try {
                    // Values are always set as strings; a value the field rejects is logged and
                    // that property stays unset.
                    doc.setPropertyValue(prop, value);
                } catch (ClientException e) {
                    log.info(String.format("fetchDocFromEs can not set property %s to %s", key, value));
                }
            }
        }
        // Immutability is set only after every property has been applied.
        doc.setIsImmutable(true);
        return doc;
    }


    protected String getType(Map<String, Object> denormalizedSource) {
        return getPropertyAsString(denormalizedSource, "ecm:primaryType");
    }

    protected String getPropertyAsString(Map<String, Object> denormalizedSource, String name) {
        Object prop = denormalizedSource.get(name);
        // Absent and null entries both become "", so callers cannot tell them apart.
        return prop == null ? "" : prop.toString();
    }

}
