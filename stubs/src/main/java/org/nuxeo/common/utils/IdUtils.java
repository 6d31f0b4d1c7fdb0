/* Stand-in for the Nuxeo Platform's id helper (host of parts 001 and 002). */
package org.nuxeo.common.utils;

import java.text.Normalizer;

public final class IdUtils {

	private IdUtils() {
	}

	/**
	 * Builds an id from the first maxWords words of a text: accents dropped, every run of other
	 * characters than letters and digits becomes one separator.
	 */
	public static String generateId(String text, String wordSeparator, boolean lower, int maxWords) {
		if (text == null) {
			return "";
		}
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		String[] words = plain.trim().split("[^\\p{Alnum}]+");
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < words.length && (maxWords <= 0 || i < maxWords); i++) {
			if (words[i].isEmpty()) {
				continue;
			}
			if (id.length() > 0) {
				id.append(wordSeparator);
			}
			id.append(lower ? words[i].toLowerCase() : words[i]);
		}
		return id.toString();
	}
}
