/* Stand-in for the Nuxeo virtual host helper (host of part 001). */
package org.nuxeo.ecm.platform.web.common.vh;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public final class VirtualHostHelper {

	private VirtualHostHelper() {
	}

	/** The server's base URL for the request, ending with '/'. */
	public static String getBaseURL(ServletRequest request) {
		// This stub always writes the port and ignores virtual host headers, unlike the Nuxeo
		// helper.
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ ((HttpServletRequest) request).getContextPath() + "/";
	}
}
