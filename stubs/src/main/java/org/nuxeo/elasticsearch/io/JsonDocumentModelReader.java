/*
 * Stand-in for the Nuxeo reader of an Elasticsearch source (host of part 001): a document with the
 * source's system fields and properties; nested objects, which no schema field of the stand-in
 * holds, are left out.
 */
package org.nuxeo.elasticsearch.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;

public class JsonDocumentModelReader {

	private final Map<String, Object> source;

	public JsonDocumentModelReader(Map<String, Object> source) {
		this.source = source;
	}

	@SuppressWarnings("unchecked")
	public DocumentModel getDocumentModel() {
		String id = (String) source.get("ecm:uuid");
		String parentId = (String) source.get("ecm:parentId");
		DocumentModelImpl doc = new DocumentModelImpl(null, (String) source.get("ecm:primaryType"), id,
				new Path((String) source.get("ecm:path")), new IdRef(id), parentId == null ? null : new IdRef(parentId), null,
				new HashSet<String>((List<String>) source.get("ecm:mixinType")), null, (String) source.get("ecm:repository"),
				Boolean.TRUE.equals(source.get("ecm:isProxy")));
		doc.prefetchCurrentLifecycleState((String) source.get("ecm:currentLifeCycleState"));
		for (Map.Entry<String, Object> entry : source.entrySet()) {
			Object value = entry.getValue();
			boolean nested = value instanceof Map || value instanceof List && !((List<?>) value).isEmpty()
					&& ((List<?>) value).get(0) instanceof Map;
			if (!entry.getKey().startsWith("ecm:") && !nested) {
				doc.setPropertyValue(entry.getKey(), value instanceof List ? new ArrayList<Object>((List<?>) value) : (Serializable) value);
			}
		}
		return doc;
	}
}
