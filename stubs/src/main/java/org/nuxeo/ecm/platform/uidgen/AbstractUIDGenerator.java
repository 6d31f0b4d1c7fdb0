/* Stand-in for the Nuxeo UID generator base (host of part 002): one counter per sequence key, counting from 1. */
package org.nuxeo.ecm.platform.uidgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.ecm.core.api.DocumentException;
import org.nuxeo.ecm.core.api.DocumentModel;

public abstract class AbstractUIDGenerator {

	private final Map<String, Integer> sequences = new ConcurrentHashMap<String, Integer>();

	public abstract String getSequenceKey(DocumentModel document) throws DocumentException;

	public abstract String createUID(DocumentModel document) throws DocumentException;

	/** The next value of the document's sequence. */
	protected int getNext(DocumentModel document) throws DocumentException {
		return sequences.merge(getSequenceKey(document), 1, Integer::sum);
	}
}
