/*
 * Stand-in for the Nuxeo writer of a document's Elasticsearch source (host of part 001): the
 * system fields that the index and the reader read, then the properties of each schema.
 */
package org.nuxeo.ecm.automation.jaxrs.io.documents;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.codehaus.jackson.JsonGenerator;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.model.DocumentPart;
import org.nuxeo.ecm.core.api.model.Property;

public class JsonESDocumentWriter {

	public void writeDoc(JsonGenerator jg, DocumentModel doc, String[] schemas, Map<String, String> contextParameters,
			HttpHeaders headers) throws IOException {
		writeESDocument(jg, doc, schemas, contextParameters);
		jg.flush();
	}

	public void writeESDocument(JsonGenerator jg, DocumentModel doc, String[] schemas, Map<String, String> contextParameters)
			throws IOException {
		DocumentRef parentRef = doc.getParentRef();
		jg.writeStartObject();
		jg.writeStringField("ecm:repository", doc.getRepositoryName());
		jg.writeStringField("ecm:uuid", doc.getId());
		jg.writeStringField("ecm:name", doc.getName());
		jg.writeStringField("ecm:path", doc.getPathAsString());
		jg.writeStringField("ecm:parentId", parentRef == null ? null : parentRef.toString());
		jg.writeStringField("ecm:primaryType", doc.getType());
		jg.writeArrayFieldStart("ecm:mixinType");
		for (String facet : doc.getFacets()) {
			jg.writeString(facet);
		}
		jg.writeEndArray();
		jg.writeBooleanField("ecm:isProxy", doc.isProxy());
		jg.writeBooleanField("ecm:isVersion", doc.isVersion());
		jg.writeBooleanField("ecm:isCheckedInVersion", doc.isVersion());
		jg.writeStringField("ecm:currentLifeCycleState", doc.getCurrentLifeCycleState());
		writeSchemas(jg, doc, schemas);
		jg.writeEndObject();
	}

	protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {
		for (String schema : schemas == null ? doc.getSchemas() : schemas) {
			DocumentPart part = doc.getPart(schema);
			if (part != null) {
				for (Property p : part.getChildren()) {
					jg.writeFieldName(p.getField().getName().getPrefixedName());
					writePropertyValue(jg, p, null);
				}
			}
		}
	}

	protected void writePropertyValue(JsonGenerator jg, Property p, String blobUrlPrefix) throws IOException {
		// The blobUrlPrefix is ignored, so blob properties get no download URL; each value is
		// written from its Java type alone.
		writeValue(jg, p.getValue());
	}

	private void writeValue(JsonGenerator jg, Object value) throws IOException {
		if (value instanceof Calendar) {
			jg.writeString(((Calendar) value).toInstant().toString());
		} else if (value instanceof Object[] || value instanceof Collection) {
			jg.writeStartArray();
			for (Object element : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				writeValue(jg, element);
			}
			jg.writeEndArray();
		} else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			jg.writeObject(value);
		} else {
			jg.writeString(((Serializable) value).toString());
		}
	}
}
