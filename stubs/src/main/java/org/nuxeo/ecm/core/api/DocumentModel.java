/* Stand-in for the Nuxeo Platform's document (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.Set;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.model.DocumentPart;

public interface DocumentModel extends Serializable {

	/** The host's default refresh flags. */
	int REFRESH_DEFAULT = 141;

	String getId();

	String getName();

	String getType();

	String getTitle() throws ClientException;

	Path getPath();

	String getPathAsString();

	DocumentRef getRef();

	DocumentRef getParentRef();

	String getSessionId();

	String getRepositoryName();

	CoreSession getCoreSession();

	/** The prefixes of the document's properties, in the order they were first set. */
	String[] getSchemas();

	/** The properties of one schema, or null when the document has none. */
	DocumentPart getPart(String schema);

	/** The value of a property by its prefixed name, null when not set. */
	Serializable getPropertyValue(String xpath) throws ClientException;

	void setPropertyValue(String xpath, Serializable value) throws ClientException;

	/** Sets on this document every property of the source document. */
	void copyContent(DocumentModel sourceDoc) throws ClientException;

	Set<String> getFacets();

	boolean isProxy();

	boolean isVersion();

	boolean isImmutable();

	String getCurrentLifeCycleState() throws ClientException;

	/** Reloads the given schemas from the repository. */
	void refresh(int refreshFlags, String[] schemas) throws ClientException;
}
