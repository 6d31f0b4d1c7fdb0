package fr.quanenix.education.foad.taglib.example;

import fr.quanenix.education.foad.taglib.MimeTypeValue;

/**
 * Example of MIME type values built as a tag library would build them.
 */
public class MimeTypeExample {

	public static void main(String[] args) {
		MimeTypeValue pdf = new MimeTypeValue("application/pdf", "pdf", "Document PDF", "PDF", "/icons/pdf.png");
		System.out.println(pdf.getMimeType().getBaseType() + " ." + pdf.getExtension() + " " + pdf.getDescription() + " "
				+ pdf.getDisplay() + " " + pdf.getIcon());
		// "pdf" has no subtype, so getMimeType gives null and the line prints "null".
		System.out.println("'pdf' as a MIME type: " + new MimeTypeValue("pdf", "pdf", "Document PDF", "PDF", "/icons/pdf.png").getMimeType());
	}
}
