/* Stand-in for the maker's platform library runner (used by part 002): runs the work with the session; the stand-in repository has no permissions nor events to lift. */
package fr.cybero.ecm.platform.core.helper;

import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;

public abstract class CyberoSilentProcessRunnerHelper {

	protected CoreSession session;

	public CyberoSilentProcessRunnerHelper(CoreSession session) {
		this.session = session;
	}

	public abstract void run() throws ClientException;

	public void runUnrestricted() throws ClientException {
		run();
	}

	public void silentRun(boolean unrestricted) throws ClientException {
		run();
	}
}
