/* Stand-in for the Nuxeo UID generator service (host of part 002): the deployment says which generator fills which property of a type. */
package org.nuxeo.ecm.platform.uidgen.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.ecm.core.api.DocumentException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.uidgen.AbstractUIDGenerator;

public class UIDGeneratorService {

	private final Map<String, AbstractUIDGenerator> generators = new ConcurrentHashMap<String, AbstractUIDGenerator>();

	private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

	/** Deploys a generator for a document type and the property it fills. */
	public void registerGenerator(AbstractUIDGenerator generator, String docType, String property) {
		generators.put(docType, generator);
		properties.put(docType, property);
	}

	/** Sets the generator's property of the document to a new UID; a type with no generator is left alone. */
	public void setUID(DocumentModel doc) throws DocumentException {
		AbstractUIDGenerator generator = generators.get(doc.getType());
		if (generator != null) {
			doc.setPropertyValue(properties.get(doc.getType()), generator.createUID(doc));
		}
	}
}
