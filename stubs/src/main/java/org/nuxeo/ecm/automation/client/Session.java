/* Stand-in for the Nuxeo automation client session (parts 004): it talks to the stand-in repository instead of a remote server. */
package org.nuxeo.ecm.automation.client;

import org.nuxeo.ecm.automation.client.adapters.DocumentService;
import org.nuxeo.ecm.core.api.CoreSession;

public class Session {

	private final CoreSession server;

	public Session(CoreSession server) {
		this.server = server;
	}

	public <T> T getAdapter(Class<T> type) {
		return type.cast(new DocumentService(server));
	}
}
