/*
 * Stand-in for the maker's platform library directory helper (used by parts 001 and 002): entries
 * (id, label) per directory, deployed by the deployment. A hierarchical value "a/b" has its i-th
 * part looked up in the i-th directory given (the last one for deeper parts).
 */
package fr.cybero.ecm.platform.core.helper;

import fr.cybero.ecm.platform.core.utils.exception.CyberoException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public final class CyberoDirectoryMngtHelper {

	private static final CyberoDirectoryMngtHelper INSTANCE = new CyberoDirectoryMngtHelper();

	private final Map<String, Map<String, String>> directories = new ConcurrentHashMap<String, Map<String, String>>();

	private CyberoDirectoryMngtHelper() {
	}

	public static CyberoDirectoryMngtHelper instance() {
		return INSTANCE;
	}

	/** Deploys a directory entry. */
	public void addEntry(String directory, String id, String label) {
		directories.computeIfAbsent(directory, name -> new LinkedHashMap<String, String>()).put(id, label);
	}

	/** The labels by entry id of a directory. */
	public Map<String, String> getEntries(String directory) throws CyberoException {
		Map<String, String> entries = directories.get(directory);
		if (entries == null) {
			throw new CyberoException("No directory " + directory);
		}
		return entries;
	}

	/** The labels of each part of the value, joined by " / ". */
	public String getDirectoryEntriesLocalizedLabel(String[] directoryNames, String value, Locale locale) throws CyberoException {
		return StringUtils.join(getDirectoryEntriesLocalizedLabelList(directoryNames, value, locale), " / ");
	}

	/** The label of each part of the value that its directory holds. */
	public List<String> getDirectoryEntriesLocalizedLabelList(String[] directoryNames, String value, Locale locale)
			throws CyberoException {
		List<String> labels = new ArrayList<String>();
		String[] parts = value.split("/");
		for (int i = 0; i < parts.length; i++) {
			String label = getEntries(directoryNames[Math.min(i, directoryNames.length - 1)].trim()).get(parts[i]);
			if (label != null) {
				labels.add(label);
			}
		}
		return labels;
	}
}
