/*
 * Immutable record pairing a parsed MIME type with its file extension, description, display text
 * and icon name, all set once in the constructor and read through getters.
 */
package fr.quanenix.education.foad.taglib;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public class MimeTypeValue {

    private final MimeType mimeType;
    private final String extension;
    private final String description;
    private final String display;
    private final String icon;

    public MimeTypeValue(String mimeType, String extension, String description, String display, String icon) {
        this.extension = extension;
        this.description = description;
        this.display = display;
        this.icon = icon;
        // A local is used so the final field can be assigned exactly once after the try/catch.
        MimeType mimeTypeObject;
        try {
            mimeTypeObject = new MimeType(mimeType);
        } catch (MimeTypeParseException error) {
            // An unparsable type string is not an error here: the object still builds, with a null
            // MIME type.
            mimeTypeObject = null;
        }
        this.mimeType = mimeTypeObject;
    }

    /**
     * Returns null when the constructor's string failed to parse.
     */
    public MimeType getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplay() {
        return display;
    }

    public String getIcon() {
        return icon;
    }

}
