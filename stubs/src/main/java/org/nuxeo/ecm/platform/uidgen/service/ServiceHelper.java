/* Stand-in for the Nuxeo UID generator service lookup (host of part 002). */
package org.nuxeo.ecm.platform.uidgen.service;

import org.nuxeo.runtime.api.Framework;

public final class ServiceHelper {

	private ServiceHelper() {
	}

	public static UIDGeneratorService getUIDGeneratorService() {
		return Framework.getService(UIDGeneratorService.class);
	}
}
