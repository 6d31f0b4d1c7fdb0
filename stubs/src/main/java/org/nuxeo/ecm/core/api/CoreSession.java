/*
 * Stand-in for the Nuxeo Platform's repository session (host of parts 001 and 002): documents held
 * in memory, handed out as detached copies that saveDocument writes back; each created or saved
 * document is indexed in the stand-in Elasticsearch index when one is deployed.
 */
package org.nuxeo.ecm.core.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.query.NxqlQuery;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.api.Framework;

public class CoreSession {

	private static final Map<String, CoreSession> SESSIONS = new ConcurrentHashMap<String, CoreSession>();

	private final String sessionId = UUID.randomUUID().toString();

	private final Map<String, DocumentModel> documents = new LinkedHashMap<String, DocumentModel>();

	public CoreSession() {
		SESSIONS.put(sessionId, this);
	}

	public static CoreSession getSession(String sessionId) {
		return SESSIONS.get(sessionId);
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Fixed to "default" in this stub, whatever repository a real session would be opened on.
	 */
	public String getRepositoryName() {
		return "default";
	}

	/** A new document, not stored until createDocument. */
	public DocumentModel createDocumentModel(String parentPath, String name, String type) {
		String path = StringUtils.removeEnd(parentPath, "/") + "/" + name;
		return new DocumentModelImpl(null, type, null, new Path(path), null, null, null, null, null, getRepositoryName(), false);
	}

	/**
	 * No permission is checked here or in any other method, unlike Nuxeo; the lifecycle state
	 * falls back to "project" rather than coming from a lifecycle policy.
	 */
	public DocumentModel createDocument(DocumentModel model) {
		String parentPath = StringUtils.substringBeforeLast(model.getPathAsString(), "/");
		DocumentRef parentRef = null;
		for (DocumentModel doc : documents.values()) {
			if (doc.getPathAsString().equals(parentPath)) {
				parentRef = doc.getRef();
			}
		}
		String id = UUID.randomUUID().toString();
		DocumentModelImpl doc = new DocumentModelImpl(sessionId, model.getType(), id, model.getPath(), new IdRef(id), parentRef,
				null, model.getFacets(), null, getRepositoryName(), false);
		doc.prefetchCurrentLifecycleState(StringUtils.defaultIfEmpty(model.getCurrentLifeCycleState(), "project"));
		doc.copyContent(model);
		documents.put(id, doc);
		index(doc);
		return detach(doc);
	}

	public DocumentModel getDocument(DocumentRef ref) {
		DocumentModel doc = ref == null ? null : documents.get(ref.toString());
		if (doc == null) {
			throw new ClientException("No document with reference " + ref);
		}
		return detach(doc);
	}

	public DocumentModel saveDocument(DocumentModel doc) {
		DocumentModel stored = documents.get(doc.getId());
		if (stored == null) {
			throw new ClientException("Cannot save the document " + doc.getPathAsString() + ": it is not stored");
		}
		stored.copyContent(doc);
		// Indexing happens synchronously inside the save, whereas Nuxeo indexes through
		// asynchronous work after the transaction commits.
		index(stored);
		// The caller's own instance is returned, not a freshly loaded model of the stored
		// document.
		return doc;
	}

	public DocumentModelList query(String nxql) {
		return query(nxql, null, -1);
	}

	public DocumentModelList query(String nxql, Filter filter, long max) {
		List<DocumentModel> matches = new NxqlQuery(nxql).select(documents.values(), CoreSession::valueOf, -1);
		DocumentModelList result = new DocumentModelListImpl();
		for (DocumentModel doc : matches) {
			if ((filter == null || filter.accept(doc)) && (max < 0 || result.size() < max)) {
				result.add(detach(doc));
			}
		}
		return result;
	}

	/** A document's value for a property or a system name of NXQL. */
	private static Object valueOf(DocumentModel doc, String name) {
		switch (name) {
		case "ecm:uuid":
			return doc.getId();
		case "ecm:path":
			return doc.getPathAsString();
		case "ecm:primaryType":
			return doc.getType();
		case "ecm:mixinType":
			return doc.getFacets();
		case "ecm:isProxy":
			return doc.isProxy();
		case "ecm:isVersion":
		case "ecm:isCheckedInVersion":
			return doc.isVersion();
		case "ecm:currentLifeCycleState":
			return doc.getCurrentLifeCycleState();
		case "ecm:fulltext":
			StringBuilder text = new StringBuilder();
			for (String schema : doc.getSchemas()) {
				for (Property property : doc.getPart(schema).getChildren()) {
					text.append(property.getValue()).append(' ');
				}
			}
			return text.toString();
		default:
			return doc.getPropertyValue(name);
		}
	}

	private DocumentModel detach(DocumentModel stored) {
		DocumentModelImpl doc = new DocumentModelImpl(sessionId, stored.getType(), stored.getId(), stored.getPath(), stored.getRef(),
				stored.getParentRef(), null, stored.getFacets(), null, getRepositoryName(), stored.isProxy());
		doc.prefetchCurrentLifecycleState(stored.getCurrentLifeCycleState());
		doc.copyContent(stored);
		return doc;
	}


	private void index(DocumentModel doc) {
		ElasticSearchService elasticSearch = Framework.getService(ElasticSearchService.class);
		if (elasticSearch != null) {
			elasticSearch.indexDocument(detach(doc));
		}
	}
}
