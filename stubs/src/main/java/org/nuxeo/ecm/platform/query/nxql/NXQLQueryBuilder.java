/*
 * Stand-in for the Nuxeo Platform's NXQL query builder (host of part 002): puts the parameters, in
 * order, in place of the pattern's '?' marks.
 */
package org.nuxeo.ecm.platform.query.nxql;

import org.nuxeo.ecm.core.api.DocumentModel;

public final class NXQLQueryBuilder {

	private NXQLQueryBuilder() {
	}

	/**
	 * The pattern with each '?' replaced by the next parameter, its backslashes and quotes escaped
	 * when escape is set, and put in quotes when quoteParameters is set.
	 */
	public static String getQuery(String pattern, Object[] params, boolean quoteParameters, boolean escape, DocumentModel searchDocumentModel) {
		StringBuilder query = new StringBuilder();
		int next = 0;
		for (char c : pattern.toCharArray()) {
			if (c != '?' || next >= params.length) {
				query.append(c);
				continue;
			}
			String value = String.valueOf(params[next++]);
			if (escape) {
				value = value.replace("\\", "\\\\").replace("'", "\\'");
			}
			query.append(quoteParameters ? "'" + value + "'" : value);
		}
		return query.toString();
	}
}
