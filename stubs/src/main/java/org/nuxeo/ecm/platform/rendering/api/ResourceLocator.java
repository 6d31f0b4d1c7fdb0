/* Stand-in for the Nuxeo rendering resource locator contract (host of part 002). */
package org.nuxeo.ecm.platform.rendering.api;

import java.io.File;
import java.net.URL;

public interface ResourceLocator {

	URL getResourceURL(String key);

	File getResourceFile(String key);
}
