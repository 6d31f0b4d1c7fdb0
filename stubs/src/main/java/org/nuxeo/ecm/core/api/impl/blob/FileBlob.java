/* Stand-in for the Nuxeo Platform's blob read from a stream (host of part 002): the content is kept in memory. */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.nuxeo.ecm.core.api.Blob;

public class FileBlob implements Blob {

	private final byte[] content;

	private final String mimeType;

	private String filename;

	public FileBlob(InputStream in, String mimeType) throws IOException {
		try (InputStream stream = in) {
			this.content = stream.readAllBytes();
		}
		this.mimeType = mimeType;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getString() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
