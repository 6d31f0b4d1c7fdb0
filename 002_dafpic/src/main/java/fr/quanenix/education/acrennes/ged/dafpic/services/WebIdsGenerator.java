/*
 * Builds readable web ids of the form type-slug-NNNN from a per-key counter. createUID decides
 * whether a document keeps its existing ttc:webid or gets a new one, depending on how many
 * documents already carry that id.
 */
package fr.quanenix.education.acrennes.ged.dafpic.services;

import fr.cybero.ecm.platform.core.helper.CyberoQueryHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.nuxeo.common.utils.IdUtils;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.platform.uidgen.AbstractUIDGenerator;

public class WebIdsGenerator extends AbstractUIDGenerator {

	private static final String NFORMAT = "%04d";

	@Override
	public String getSequenceKey(DocumentModel document) throws DocumentException {
		assert document != null;

		String title = "";

		if ("ContactAgence".equals(document.getType())) {
			String firstName = (String) document.getPropertyValue("contactagence:firstName");
			String lastName = (String) document.getPropertyValue("contactagence:lastName");

			// A contact's slug joins the slugs of its first and last names, each built with limit
			// 3, with no separator between the two.
			title = IdUtils.generateId(firstName, "-", true, 3) + IdUtils.generateId(lastName, "-", true, 3);
		} else {

			title = document.getTitle();

			if (StringUtils.isNotBlank(title)) {
				title = IdUtils.generateId(title, "-", true, 7);
			} else {
				// With a blank title, the key becomes the type plus "--", for example "note--" for
				// type "Note".
				title = "-";
			}
		}

		// The whole key is lowercased, the type part included.
		return StringUtils.lowerCase(new StringBuffer().append(document.getType()).append("-").append(title).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createUID(DocumentModel document) throws DocumentException {
		String webId = (String) document.getPropertyValue("ttc:webid");
		CoreSession session = document.getCoreSession();
		String query = "select * from Document where ttc:webid = '%s'";
		// Escape the value so it stays a single NXQL string literal
		String escapedWebId = StringUtils.replace(StringUtils.replace(webId, "\\", "\\\\"), "'", "\\'");

		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: O'Neil becomes O\'Neil. The query runs unrestricted, so it counts
		// documents the session cannot read.
		DocumentModelList docs = CyberoQueryHelper.queryUnrestricted(session, String.format(query, escapedWebId));

		// No match: a non-blank webId is kept, and a blank one is replaced by a generated id.
		if (CollectionUtils.isEmpty(docs)) {
			if (StringUtils.isBlank(webId)) {
				webId = generateUID(document);
			}
		} else if (CollectionUtils.isNotEmpty(docs) && docs.size() == 1) {
			webId = generateUID(document);
		} else {
			throw new DocumentException("More than one document with webId: " + webId);
		}

		return webId;
	}

	private String generateUID(DocumentModel document) throws DocumentException {
		int index = getNext(document);
		// %04d pads to at least four digits: 7 gives "0007", while 12345 stays "12345". A full id
		// looks like "note---0007".
		String n = String.format(NFORMAT, index);
		String seqKey = getSequenceKey(document);
		return new StringBuffer().append(seqKey).append("-").append(n).toString();
	}

}
