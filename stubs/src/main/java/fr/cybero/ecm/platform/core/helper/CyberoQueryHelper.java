/* Stand-in for the maker's platform library query helper (used by part 002): the stand-in repository has no permission filter. */
package fr.cybero.ecm.platform.core.helper;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;

public final class CyberoQueryHelper {

	private CyberoQueryHelper() {
	}

	public static DocumentModelList queryUnrestricted(CoreSession session, String nxql) {
		return session.query(nxql);
	}
}
