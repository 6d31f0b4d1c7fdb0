/*
 * Creates a Workspace with a title and a ttc:modelVersion in an in-memory repository, then runs
 * MigrationInErrorCommand on it through an automation client Session wrapping that repository. The
 * command receives only the workspace id, so the document is read back from the repository before
 * its title and model version are printed.
 */
package fr.quanenix.education.foad.integrity.example;

import fr.quanenix.education.foad.integrity.service.MigrationInErrorCommand;

import org.nuxeo.ecm.automation.client.Session;
import org.nuxeo.ecm.automation.client.model.Document;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Example of the portal's part: runs the command on a workspace of the (stand-in) server through
 * an automation client session.
 */
public class MigrationInErrorExample {

	public static void main(String[] args) throws Exception {
		CoreSession server = new CoreSession();
		DocumentModel workspace = server.createDocumentModel("/", "formation", "Workspace");
		workspace.setPropertyValue("dc:title", "Formation");
		workspace.setPropertyValue("ttc:modelVersion", "4.4");
		workspace = server.createDocument(workspace);

		new MigrationInErrorCommand(new Document(workspace.getId())).execute(new Session(server));

		DocumentModel stored = server.getDocument(workspace.getRef());
		System.out.println(stored.getTitle() + " ttc:modelVersion = " + stored.getPropertyValue("ttc:modelVersion"));
	}
}
