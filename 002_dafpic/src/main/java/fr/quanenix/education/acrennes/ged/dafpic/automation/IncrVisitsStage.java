package fr.quanenix.education.acrennes.ged.dafpic.automation;

import fr.cybero.ecm.platform.core.helper.CyberoSilentProcessRunnerHelper;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * This automation chain operation defines a service to increment the number of HTML stages' visits. Stage documents must expose a field named "stage:compteurVisite".
 * 
 */
@Operation(id = IncrVisitsStage.ID, category = "Services", label = "Increment stage count visit", description = "Increment stage count visit")
public class IncrVisitsStage {

	/** The operation ID. */
	public static final String ID = "Service.IncrVisitsStageCommand";

	/** The initial context. */
	@Context
	protected OperationContext ctx;

	/**
	 * Run method.
	 * 
	 * @param doc
	 *            the document to process
	 * @return the document
	 */
	@OperationMethod
	public DocumentModel run(DocumentModel doc) {
		// Elevated mode lets visitors who cannot write the document still increment its counter.
		IncrVisitsStageRunner runner = new IncrVisitsStageRunner(this.ctx, doc);
		runner.silentRun(true);
		return doc;
	}

	/**
	 * Dedicated runner to process in elevated mode.
	 * 
	 */
	class IncrVisitsStageRunner extends CyberoSilentProcessRunnerHelper {

		/** The initial context. */
		private OperationContext ctx;

		/** The Stage document to process. */
		private DocumentModel doc;

		public IncrVisitsStageRunner(OperationContext ctx, DocumentModel doc) {
			super(ctx.getCoreSession());
			this.ctx = ctx;
			this.doc = doc;
		}

		@Override
		public void run() throws ClientException {
			// A null counter throws a NullPointerException on unboxing, so the field needs an
			// initial value. The read-increment-save sequence is not atomic, so concurrent visits
			// can lose counts.
			Long compteurVisite = (Long) this.doc.getPropertyValue("stage:compteurVisite");
			compteurVisite++;
			this.doc.setPropertyValue("stage:compteurVisite", compteurVisite);

			this.session.saveDocument(this.doc);
		}

	}

}
