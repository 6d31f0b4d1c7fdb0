/* Stand-in for the Nuxeo Platform's document (host of parts 001 and 002): properties held in memory by prefixed name. */
package org.nuxeo.ecm.core.api.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.model.DocumentPart;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.types.Field;
import org.nuxeo.ecm.core.schema.types.QName;
import org.nuxeo.ecm.core.schema.types.Schema;

public class DocumentModelImpl implements DocumentModel {

	private static final long serialVersionUID = 1L;

	private final String sid;

	private final String type;

	private final String id;

	private final Path path;

	private final DocumentRef ref;

	private final DocumentRef parentRef;

	private final Set<String> facets;

	private final String repositoryName;

	private final Map<String, Serializable> properties = new LinkedHashMap<String, Serializable>();

	private boolean proxy;

	private boolean immutable;

	private String lifeCycleState;

	public DocumentModelImpl(String sid, String type, String id, Path path, DocumentRef docRef, DocumentRef parentRef,
			String[] schemas, Set<String> facets, String sourceId, String repositoryName, boolean isProxy) {
		this.sid = sid;
		this.type = type;
		this.id = id;
		this.path = path;
		this.ref = docRef;
		this.parentRef = parentRef;
		this.facets = facets == null ? new HashSet<String>() : facets;
		this.repositoryName = repositoryName;
		this.proxy = isProxy;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return StringUtils.substringAfterLast(path.toString(), "/");
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getTitle() {
		return (String) getPropertyValue("dc:title");
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public String getPathAsString() {
		return path.toString();
	}

	@Override
	public DocumentRef getRef() {
		return ref;
	}

	@Override
	public DocumentRef getParentRef() {
		return parentRef;
	}

	@Override
	public String getSessionId() {
		return sid;
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	@Override
	public CoreSession getCoreSession() {
		return sid == null ? null : CoreSession.getSession(sid);
	}

	@Override
	public String[] getSchemas() {
		Set<String> schemas = new LinkedHashSet<String>();
		for (String name : properties.keySet()) {
			schemas.add(StringUtils.substringBefore(name, ":"));
		}
		return schemas.toArray(new String[0]);
	}

	@Override
	public DocumentPart getPart(String schema) {
		List<Property> children = new ArrayList<Property>();
		for (Map.Entry<String, Serializable> entry : properties.entrySet()) {
			if (entry.getKey().startsWith(schema + ":")) {
				QName name = new QName(schema, entry.getKey().substring(schema.length() + 1));
				children.add(new Property(new Field(name), entry.getValue()));
			}
		}
		return children.isEmpty() ? null : new DocumentPart(new Schema(schema), children);
	}

	@Override
	public Serializable getPropertyValue(String xpath) {
		return properties.get(xpath);
	}

	@Override
	public void setPropertyValue(String xpath, Serializable value) {
		properties.put(xpath, value);
	}

	@Override
	public void copyContent(DocumentModel sourceDoc) {
		for (String schema : sourceDoc.getSchemas()) {
			for (Property property : sourceDoc.getPart(schema).getChildren()) {
				properties.put(property.getField().getName().getPrefixedName(), property.getValue());
			}
		}
	}

	@Override
	public Set<String> getFacets() {
		return facets;
	}

	@Override
	public boolean isProxy() {
		return proxy;
	}

	public void setIsProxy(boolean isProxy) {
		this.proxy = isProxy;
	}

	@Override
	public boolean isVersion() {
		// Always false in this stub, so no document is ever treated as a version.
		return false;
	}

	@Override
	public boolean isImmutable() {
		return immutable;
	}

	public void setIsImmutable(boolean isImmutable) {
		this.immutable = isImmutable;
	}

	@Override
	public String getCurrentLifeCycleState() {
		return lifeCycleState;
	}

	public void prefetchCurrentLifecycleState(String lifeCycleState) {
		this.lifeCycleState = lifeCycleState;
	}

	@Override
	public void refresh(int refreshFlags, String[] schemas) {
		DocumentModel stored = getCoreSession().getDocument(ref);
		for (String schema : schemas) {
			properties.keySet().removeIf(name -> name.startsWith(schema + ":"));
			DocumentPart part = stored.getPart(schema);
			if (part != null) {
				for (Property property : part.getChildren()) {
					properties.put(property.getField().getName().getPrefixedName(), property.getValue());
				}
			}
		}
	}
}
