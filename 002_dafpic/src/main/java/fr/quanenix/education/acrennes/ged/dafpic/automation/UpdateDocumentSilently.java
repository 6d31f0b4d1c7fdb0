/*
 * Saves documents through CyberoDocumentHelper.saveDocumentSilently on the injected session and
 * returns its input. The single-document run passes false as the helper's third argument. The list
 * overload sends each document through that same single-document run.
 */
package fr.quanenix.education.acrennes.ged.dafpic.automation;

import fr.cybero.ecm.platform.core.helper.CyberoDocumentHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.InvalidChainException;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

@Operation(id = UpdateDocumentSilently.ID, category = "Conversion", label = "save a document silently", description = "Save a document without triggering the event and versioning services")
public class UpdateDocumentSilently {

    /** The operation identifier. */
    public static final String ID = "Document.UpdateDocumentSilently";

    /** The logger. */
    private static final Log log = LogFactory.getLog(UpdateDocumentSilently.class);

    /** The core session. */
    @Context
    protected CoreSession session;

    @Context
    protected AutomationService automationService;

    @OperationMethod
    public DocumentModel run(DocumentModel doc) throws InvalidChainException, OperationException, Exception {
        // The document is saved through the helper with the third argument false, and the same
        // document object is returned.
        CyberoDocumentHelper.saveDocumentSilently(this.session, doc, false);
        return doc;
    }

    @OperationMethod
    public DocumentModelList run(DocumentModelList docs) throws Exception {
        // Each document is saved on its own in list order, and the list passed in is returned.
        for (DocumentModel doc : docs) {
            run(doc);
        }
        return docs;
    }

}
