/*
 * Checks that hasDafpicContent is true only when a Stage not in the deleted state lies below the
 * current document. The stage folder qualifies. The formations folder, holding only a deleted
 * Stage, does not, and neither does the Stage itself. A folder whose name holds an apostrophe
 * still works.
 */
package fr.quanenix.education.acrennes.ged.dafpic.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import org.junit.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;

/**
 * hasDafpicContent with the bean injected as the Seam host does.
 */
public class DafpicDocumentActionsBeanTest {

	@Test
	public void onlyALiveStageBelowTheCurrentDocumentCounts() {
		DafpicExample.deploy();
		CoreSession session = new CoreSession();
		DocumentModel stage = DafpicExample.createTree(session);
		DocumentModel formations = session.query("SELECT * FROM Folder WHERE ecm:path = '/dafpic/greta-est/formations'").get(0);
		DocumentModelImpl deleted = (DocumentModelImpl) session.createDocumentModel(formations.getPathAsString(), "old", "Stage");
		deleted.prefetchCurrentLifecycleState("deleted");
		session.createDocument(deleted);

		DafpicDocumentActionsBean bean = new DafpicDocumentActionsBean();
		// The test sits in the bean's package and sets its fields directly; each lambda fixes the
		// current document.
		bean.documentManager = session;
		bean.navigationContext = () -> session.getDocument(stage.getParentRef());
		assertTrue(bean.hasDafpicContent());
		bean.navigationContext = () -> formations;
		assertFalse(bean.hasDafpicContent());
		bean.navigationContext = () -> stage;
		assertFalse(bean.hasDafpicContent());

		DocumentModel quoted = DafpicExample.create(session, "/", "l'ouest", "Folder");
		DafpicExample.create(session, "/l'ouest", "stage", "Stage");
		bean.navigationContext = () -> quoted;
		assertTrue(bean.hasDafpicContent());
	}
}
