/* Stand-in for the Nuxeo web UI navigation context (host of part 002). */
package org.nuxeo.ecm.platform.ui.web.api;

import org.nuxeo.ecm.core.api.DocumentModel;

public interface NavigationContext {

	DocumentModel getCurrentDocument();
}
