/* Stand-in for the Nuxeo automation host's operation context (host of part 002): the session, the input and the variables. */
package org.nuxeo.ecm.automation;

import java.util.HashMap;

import org.nuxeo.ecm.core.api.CoreSession;

public class OperationContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final transient CoreSession session;

	private transient Object input;

	public OperationContext(CoreSession session) {
		this.session = session;
	}

	public CoreSession getCoreSession() {
		return session;
	}

	public Object getInput() {
		return input;
	}

	public void setInput(Object input) {
		this.input = input;
	}
}
