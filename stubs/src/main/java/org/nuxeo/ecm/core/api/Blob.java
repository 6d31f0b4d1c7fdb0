/* Stand-in for the Nuxeo Platform's binary content (host of part 002). */
package org.nuxeo.ecm.core.api;

import java.io.IOException;

public interface Blob {

	String getFilename();

	void setFilename(String filename);

	String getMimeType();

	String getString() throws IOException;
}
