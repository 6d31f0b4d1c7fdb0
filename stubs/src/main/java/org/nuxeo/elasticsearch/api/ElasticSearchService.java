/*
 * Stand-in for the Nuxeo Elasticsearch index (host of part 001): keeps, for each indexed document,
 * the JSON source that the registered document writer produced, and answers NXQL over those
 * sources, a dotted name reaching into a nested object (stage:formation.ttc:webid).
 */
package org.nuxeo.elasticsearch.api;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.query.NxqlQuery;

public class ElasticSearchService {

	private final ObjectMapper mapper = new ObjectMapper();

	private final JsonESDocumentWriter writer;

	private final Map<String, Map<String, Object>> sources = new LinkedHashMap<String, Map<String, Object>>();

	/** The index writes sources with the given writer (the writer registration of the deployment). */
	public ElasticSearchService(JsonESDocumentWriter writer) {
		this.writer = writer;
	}

	@SuppressWarnings("unchecked")
	public void indexDocument(DocumentModel doc) {
		StringWriter json = new StringWriter();
		try {
			JsonGenerator jg = mapper.getJsonFactory().createJsonGenerator(json);
			writer.writeDoc(jg, doc, null, null, null);
			jg.close();
			sources.put(doc.getId(), mapper.readValue(json.toString(), Map.class));
		} catch (IOException e) {
			throw new ClientException("Cannot index " + doc.getPathAsString(), e);
		}
	}

	/** The sources that match the query, at most limit of them. */
	public List<Map<String, Object>> query(String nxql, int limit) {
		return new NxqlQuery(nxql).select(new ArrayList<Map<String, Object>>(sources.values()), ElasticSearchService::valueOf, limit);
	}

	@SuppressWarnings("unchecked")
	private static Object valueOf(Map<String, Object> source, String name) {
		// Full text here is only the string form of the top-level source values, not an analysed
		// Elasticsearch full-text match.
		if ("ecm:fulltext".equals(name)) {
			return source.values().toString();
		}
		Object value = source;
		for (String key : name.split("\\.")) {
			value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
		}
		return value;
	}
}
