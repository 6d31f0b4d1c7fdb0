package fr.cybero.es.dafpic.writer;

import fr.cybero.ecm.platform.core.helper.CyberoDirectoryMngtHelper;
import fr.cybero.ecm.platform.core.helper.CyberoDocumentHelper;
import fr.cybero.ecm.platform.core.utils.exception.CyberoException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.Filter;
import org.nuxeo.ecm.core.api.model.DocumentPart;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.types.Field;
import org.nuxeo.ecm.core.schema.types.QName;
import org.nuxeo.ecm.platform.web.common.vh.VirtualHostHelper;

@Provider
@Produces("application/json+esentity")
public class DenormalizationJsonESDocumentWriter extends JsonESDocumentWriter {

    private static final Log log = LogFactory.getLog(DenormalizationJsonESDocumentWriter.class);

    /**
     * Set by every writeSchemas call for its own thread, so each thread looks up through the
     * session of the document it writes; the private helpers rely on it being set first.
     */
    protected static final ThreadLocal<CoreSession> session = new ThreadLocal<CoreSession>();

    @Override
    public void writeDoc(JsonGenerator jg, DocumentModel doc, String[] schemas, Map<String, String> contextParameters, HttpHeaders headers)
            throws IOException {

        super.writeDoc(jg, doc, schemas, contextParameters, headers);

    }

    @Override
    protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {

        // Must run before writeDenormalizedProperties, whose lookups query through this session.
        session.set(doc.getCoreSession());

        // A null schema list or a single "*" means all schemas of the document.
        if (schemas == null || (schemas.length == 1 && "*".equals(schemas[0]))) {
            schemas = doc.getSchemas();
        }
        for (String schema : schemas) {
            writeDenormalizedProperties(jg, doc, schema, null);
        }

        // Parent data for Stage document (Agence Site, Greta Site) are written once, after all schemas
        if (isStage(doc)) {

            // Agency
            writeParentDenormalizedProperty(jg, doc, "stage:agence", "Agence");

            // Greta
            writeParentDenormalizedProperty(jg, doc, "stage:greta", "Greta");

        }
    }


    /**
     * Writer is enriched to denormalize:
     * <ul>
     * <li> Sub data for Stage document (Formation, Contacts) are added directly in specific ES fields
     * </ul>
     */
    protected void writeDenormalizedProperties(JsonGenerator jg, DocumentModel doc, String schema, ServletRequest request)
            throws IOException {

        DocumentPart part = doc.getPart(schema);
        if (part == null) {
            return;
        }

        String prefix = part.getSchema().getNamespace().prefix;
        if (prefix == null || prefix.length() == 0) {
            prefix = schema;
        }
        prefix += ":";
        String blobUrlPrefix = null;
        if (request != null) {
            StringBuilder sb = new StringBuilder(VirtualHostHelper.getBaseURL(request));
            sb.append("nxbigfile/").append(doc.getRepositoryName()).append("/").append(doc.getId()).append("/");
            blobUrlPrefix = sb.toString();
        }
        for (Property p : part.getChildren()) {
            // Each property is first written under its prefixed name; any denormalized field is
            // emitted right after it as a separate sibling field.
            jg.writeFieldName(prefix + p.getField().getName().getLocalName());
            writePropertyValue(jg, p, blobUrlPrefix);
            final Field field = p.getField();
            final QName name = field.getName();
            String prefixedName = name.getPrefixedName();

            // HERE FOLLOWS SPECIFIC DENORMALIZATIONS

            // Property is a simple string containing reference to formation: ref formation
            if (isStage(doc)) {

                if (isFormation(prefixedName)) {
                    writeDenormalizedProperty(jg, p, prefixedName, "stage:formation",
                            "Formation", "ttc:webid");

                    // Property is a string of ';'-separated references to contacts: ref contacts
                } else if (isContacts(prefixedName)) {
                    writeDenormalizedListProperty(jg, p, prefixedName, "stage:contacts",
                            "ContactAgence", "ttc:webid");

                }

            }

        }

    }

    /**
     * Write a simple property: search target document whose targetRef attribute matches the property value
     * and then write the target document in esField.
     * The target field is written only if a single target document is found.
     */
    private void writeDenormalizedProperty(JsonGenerator jg, Property p, String prefixedName, String esField, String type, String targetRef)
            throws IOException, JsonGenerationException {

        Serializable value = p.getValue();
        if (value != null && value instanceof String) {
            String tgtRefValue = (String) value;

            // The value is escaped because it is placed inside a double-quoted NXQL literal.
            // Hidden documents, proxies, checked-in versions and deleted documents are excluded so
            // only the live document can match.
            String query = String.format("select * from %s where %s = \"%s\" %s", type, targetRef, escapeNxql(tgtRefValue),
                    " and ecm:mixinType != 'HiddenInNavigation' AND ecm:isProxy = 0 AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

            DocumentModelList refDocs = session.get().query(query);

            // Zero matches and several matches are treated alike: nothing is written and an error
            // is logged, so the field is absent rather than ambiguous.
            if (CollectionUtils.isNotEmpty(refDocs) && refDocs.size() == 1) {
                DocumentModel refDoc = refDocs.get(0);
                jg.writeFieldName(esField);
                super.writeESDocument(jg, refDoc, refDoc.getSchemas(), null);
            } else {
                log.error("No " + type + " with " + targetRef + ": " + tgtRefValue);
            }
        }

    }

    /**
     * Retrieve the parent document of a given type. If a single document is found, it is written in the field: esField.
     */
    private void writeParentDenormalizedProperty(JsonGenerator jg, DocumentModel doc, String esField, final String type)
            throws IOException, JsonGenerationException {

        // Collects ancestors of exactly the given type; the same single-match rule then applies,
        // so nested parents of that type also drop the field.
        DocumentModelList parentList = CyberoDocumentHelper.getParentList(session.get(), doc, new Filter() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept(DocumentModel docModel) {
                return docModel.getType().equals(type);
            }
        }, true, true);

        if (CollectionUtils.isNotEmpty(parentList) && parentList.size() == 1) {
            DocumentModel parent = parentList.get(0);
            jg.writeFieldName(esField);
            super.writeESDocument(jg, parent, parent.getSchemas(), null);
        } else {
            log.error("No " + type + " for " + doc.getPathAsString());
        }

    }


    /**
     * Write a property containing a list of strings separated by ';'.
     * Each string corresponds to a target document attribute that is used as reference value.
     */
    private void writeDenormalizedListProperty(JsonGenerator jg, Property p, String prefixedName, String esField, String type, String targetRef)
            throws IOException, JsonGenerationException {

        Serializable value = p.getValue();
        if (value != null && value instanceof String) {
            String tgtRefValues = (String) value;
            if (StringUtils.isNotBlank(tgtRefValues)) {

                // StringUtils.split drops empty tokens, so "a;;b" yields two references, but " "
                // tokens and the literal "null" still reach the query.
                String[] tgtRefsArray = StringUtils.split(tgtRefValues, ";");
                if (ArrayUtils.isNotEmpty(tgtRefsArray)) {
                    List<String> tgtRefs = Arrays.asList(tgtRefsArray);
                    Iterator<String> iterator = tgtRefs.iterator();

                    // The array is always opened and closed once there is at least one reference,
                    // so a list where nothing resolves is written as [].
                    jg.writeArrayFieldStart(esField);

                    // Search and write all target documents
                    while (iterator.hasNext()) {
                        String tgtRefValue = iterator.next();

                        String query = String.format("select * from %s where %s = \"%s\" %s", type, targetRef, escapeNxql(tgtRefValue),
                                " and ecm:mixinType != 'HiddenInNavigation' AND ecm:isProxy = 0 AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

                        DocumentModelList refDocs = session.get().query(query);

                        if (CollectionUtils.isNotEmpty(refDocs) && refDocs.size() == 1) {
                            DocumentModel refDoc = refDocs.get(0);
                            super.writeESDocument(jg, refDoc, refDoc.getSchemas(), null);
                        } else {
                            // Blank or "null" contact references are expected and skipped
                            // silently; other misses are logged.
                            if ("ContactAgence".equals(type)
                                    && (StringUtils.isBlank(tgtRefValue) || "null".equals(tgtRefValue))) {
                                // Contact null: ignore it
                            } else {
                                log.error("No " + type + " with " + targetRef + ": " + tgtRefValue);
                            }
                        }
                    }

                    jg.writeEndArray();
                }
            }
        }

    }

    /**
     * Escapes a value for use inside a double-quoted NXQL string literal.
     */
    private static String escapeNxql(String value) {
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // TODO: implement
    private void writeDenormalizedVocabulary(JsonGenerator jg, Property p, String esField, String vocabName) {
        // Retrieve key
        Serializable value = p.getValue();

        // Get entries depending on vocab
        try {
            CyberoDirectoryMngtHelper.instance().getEntries(vocabName);
        } catch (CyberoException e) {
            log.error("can't get vocabulary: " + vocabName);
        }
    }

    private boolean isFormation(String prefixedName) {
        return "stage:refFormation".equals(prefixedName);
    }

    private boolean isContacts(String prefixedName) {
        return "stage:refContacts".equals(prefixedName);
    }

    private boolean isStage(DocumentModel doc) {
        return "Stage".equals(doc.getType());
    }

    private boolean isNiveauVocab(String prefixedName) {
        return "stage:niveauValidation".equals(prefixedName);
    }

    private boolean isModaliteVocab(String prefixedName) {
        return "stage:modalite".equals(prefixedName);
    }


}
