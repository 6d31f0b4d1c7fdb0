/*
 * Gives documents an identifier from the UID generator service and saves them, doing the work
 * inside a CyberoSilentProcessRunnerHelper subclass started with silentRun(true). The three run
 * overloads all end in the single-document version: a reference is first resolved through the
 * injected session, and a list is handled one document at a time. The service is looked up on
 * first use and kept in a field for later calls.
 */
package fr.quanenix.education.acrennes.ged.dafpic.automation;

import fr.cybero.ecm.platform.core.helper.CyberoSilentProcessRunnerHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.collectors.DocumentModelCollector;
import org.nuxeo.ecm.automation.core.collectors.DocumentModelListCollector;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.platform.uidgen.service.ServiceHelper;
import org.nuxeo.ecm.platform.uidgen.service.UIDGeneratorService;

@Operation(id = SetSequenceId.ID, category = "Document", label = "Generate a unique ID given a key passed-in parameter.", description = "Based on a sequence object from database, will generate a unique identifier. Unicity is garanteed for the provided key element only.")
public class SetSequenceId {

	/** The operation unique identifier. */
	public final static String ID = "Document.SetSequenceId";

	/** The logger. */
	private static final Log log = LogFactory.getLog(SetSequenceId.class);

	/**
	 * Holds the service after the first successful lookup; while the lookup returns null, each
	 * call looks it up again.
	 */
	private UIDGeneratorService UIDGeneratorService;

	@Context
	protected CoreSession session;

	@OperationMethod(collector = DocumentModelCollector.class)
	public DocumentModel run(DocumentModel doc) throws Exception {
		// The runner receives the operation's session, and its run method saves the document
		// through that session.
		CyberoSilentProcessRunnerHelper runner = new UIDGeneratorRunner(this.session, doc); 
		runner.silentRun(true);
		
		return doc;
	}

	@OperationMethod(collector = DocumentModelCollector.class)
	public DocumentModel run(DocumentRef docRef) throws Exception {
		// The reference is resolved to a document before the single-document version runs.
		return run(this.session.getDocument(docRef));
	}

	@OperationMethod(collector = DocumentModelListCollector.class)
	public DocumentModelList run(DocumentModelList docs) throws Exception {
		// Documents are handled in list order, and the same list is returned.
		for (DocumentModel doc : docs) {
			run(doc);
		}

		return docs;
	}

	/**
	 * Retrieves the UID generator service instance.
	 * 
	 * @return the service if available, else null
	 */
	private UIDGeneratorService getUIDGeneratorService() {
		// The lookup happens only while the cached field is null, so a service found once is never
		// fetched again.
		if (null == this.UIDGeneratorService) {
			this.UIDGeneratorService = ServiceHelper.getUIDGeneratorService();

			if (this.UIDGeneratorService == null) {
				SetSequenceId.log.error("Failed to get the service to generate a UID");
			}
		}

		return this.UIDGeneratorService;
	}
	
	/**
	 * Dedicated runner to process in elevated mode.
	 * 
	 */
	private class UIDGeneratorRunner extends CyberoSilentProcessRunnerHelper {
		private DocumentModel document;
		
		public UIDGeneratorRunner(CoreSession session, DocumentModel document) {
			super(session);
			this.document = document;
		}
		
		public void run() throws ClientException {
			// A null document is skipped: there is no lookup, no save and no error.
			if (null != this.document) {
				try {
					UIDGeneratorService service = SetSequenceId.this.getUIDGeneratorService();
					// If the service is unavailable, this throws a NullPointerException, which the
					// catch below logs and throws again; the document is then not saved.
					service.setUID(this.document);

					// Save the document
					this.session.saveDocument(this.document);
				} catch (Exception e) {
					// The document title is read again here to build the log message and the
					// wrapped ClientException that carries the original cause.
					log.error("Failed to set an UID to the document '" + this.document.getTitle() + "', error: " + e.getMessage());
					throw new ClientException("Failed to set an UID to the document '" + this.document.getTitle() + "'", e);
				}
			}
		}
	}
	
}
