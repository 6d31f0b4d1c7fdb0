/* Stand-in for the Nuxeo Platform's message bundle helper (host of part 002). */
package org.nuxeo.common.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18NUtils {

	private I18NUtils() {
	}

	/** The bundle's text for the key, formatted with the params; the key itself when missing. */
	public static String getMessageString(String bundleName, String key, Object[] params, Locale locale) {
		String message;
		try {
			message = ResourceBundle.getBundle(bundleName, locale, Thread.currentThread().getContextClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return params == null ? message : MessageFormat.format(message, params);
	}
}
