/*
 * Runs MigrationInErrorCommand on a saved workspace and checks the stored document afterwards.
 * ttc:modelVersion must become err while the title stays unchanged.
 */
package fr.quanenix.education.foad.integrity.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.nuxeo.ecm.automation.client.Session;
import org.nuxeo.ecm.automation.client.model.Document;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

public class MigrationInErrorCommandTest {

	@Test
	public void executeFlagsTheWorkspaceModelVersionOnly() throws Exception {
		CoreSession server = new CoreSession();
		DocumentModel workspace = server.createDocumentModel("/", "ws", "Workspace");
		workspace.setPropertyValue("dc:title", "Espace");
		workspace.setPropertyValue("ttc:modelVersion", "4.4");
		workspace = server.createDocument(workspace);

		new MigrationInErrorCommand(new Document(workspace.getId())).execute(new Session(server));

		// The document is reloaded because the command works from the workspace id alone and does
		// not update the local model.
		DocumentModel stored = server.getDocument(workspace.getRef());
		assertEquals("err", stored.getPropertyValue("ttc:modelVersion"));
		assertEquals("Espace", stored.getTitle());
	}
}
