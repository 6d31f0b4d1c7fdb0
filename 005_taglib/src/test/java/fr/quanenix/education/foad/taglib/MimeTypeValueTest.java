/*
 * Checks MimeTypeValue. A well-formed type string is parsed and its base type exposed, and the
 * four other constructor values come back unchanged. An unparsable string such as pdf gives a null
 * MIME type rather than an exception.
 */
package fr.quanenix.education.foad.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimeTypeValueTest {

	@Test
	public void parsesTheTypeAndKeepsTheOtherValues() {
		MimeTypeValue value = new MimeTypeValue("application/pdf", "pdf", "Document PDF", "PDF", "pdf.png");
		assertEquals("application/pdf", value.getMimeType().getBaseType());
		assertEquals("pdf|Document PDF|PDF|pdf.png",
				String.join("|", value.getExtension(), value.getDescription(), value.getDisplay(), value.getIcon()));
	}

	@Test
	public void anUnparsableTypeGivesANullMimeType() {
		assertNull(new MimeTypeValue("pdf", "pdf", "Document PDF", "PDF", "pdf.png").getMimeType());
	}
}
