/*
 * Runs ExportToGREF through the automation service on the example tree and checks the produced
 * Blob. It covers the text rendered from the example template and the default and overridden file
 * name and mime type. It also checks that the global Functions instance is restored after success
 * and after failure, and that template or repository errors reach the caller as
 * OperationException. A second test covers a path with an apostrophe and a Stage with no Agence or
 * Greta above it.
 */
package fr.quanenix.education.acrennes.ged.dafpic.automation;

import static fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.scripting.Functions;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * The GREF export run by the automation host on the folder that holds the Greta of the example's
 * tree, where only one of the three Stages is "EnLigne".
 */
public class ExportToGREFTest {

	@Test
	public void exportsTheOnlineStagesContactsAndTrainingsWithTheDafpicFunctions() throws Exception {
		AutomationService automation = DafpicExample.deploy();
		CoreSession session = new CoreSession();
		DafpicExample.createTree(session);
		DocumentModel root = session.query("SELECT * FROM Folder WHERE ecm:path = '/dafpic'").get(0);
		// A marker installed as the global Functions instance; assertSame later shows that the
		// export puts back whatever it found.
		Object previousFunctions = new Object();
		Functions.setInstance(previousFunctions);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("template", DafpicExample.GREF_TEMPLATE);

		Blob blob = (Blob) DafpicExample.run(automation, session, ExportToGREF.ID, root, params);

		assertEquals("export.xml", blob.getFilename());
		assertEquals("text/xml", blob.getMimeType());
		// Only the "EnLigne" Rennes Stage appears. Contacts are sorted by title, and the
		// Formation's HTML content comes out as plain text. The "ok" before the closing tag is
		// what the logger call renders, by this expectation.
		assertEquals("<offres>\n"
				+ "  <stage titre=\"Soudure TIG\" agence=\"Agence de Rennes\" greta=\"GRETA Est\" insee=\"35238\" public=\"42\" niveau=\"Niveau IV (BAC)\"/>\n"
				+ "  <contact nom=\"Anne Le Goff\"/>\n  <contact nom=\"Jean Martin\"/>\n"
				+ "  <formation webid=\"formation-a\" contenu=\"Soudure TIG\"/>\nok</offres>", blob.getString());
		assertSame(previousFunctions, Functions.getInstance());

		// The parameter names contain spaces.
		params.put("file name", "gref.xml");
		params.put("mime type", "application/xml");
		blob = (Blob) DafpicExample.run(automation, session, ExportToGREF.ID, root, params);
		assertEquals("gref.xml", blob.getFilename());
		assertEquals("application/xml", blob.getMimeType());

		// Reading a missing key fails template evaluation; the next assertion shows Functions is
		// restored on that path too.
		params.put("template", "${catalogueStages.missing.title}");
		assertFails(automation, session, root, params);
		assertSame(previousFunctions, Functions.getInstance());

		// This template cannot fail by itself, so the failure comes from the session's query
		// throwing ClientException.
		params.put("template", "${(catalogueStages?size)!'none'}");
		assertFails(automation, new CoreSession() {
			@Override
			public DocumentModelList query(String nxql) {
				throw new ClientException("the repository is down");
			}
		}, root, params);
	}

	private static void assertFails(AutomationService automation, CoreSession session, DocumentModel root, Map<String, Object> params) throws Exception {
		try {
			DafpicExample.run(automation, session, ExportToGREF.ID, root, params);
			// Reached only if run returns normally; the AssertionError it throws is not an
			// OperationException, so the catch below does not swallow it.
			fail("the export reports its failure");
		} catch (OperationException e) {
		}
	}

	@Test
	public void exportsBelowAPathWithAnApostropheAStageOutsideAnAgenceToo() throws Exception {
		AutomationService automation = DafpicExample.deploy();
		CoreSession session = new CoreSession();
		DocumentModel root = create(session, "/", "l'ouest", "Folder");
		create(session, "/l'ouest", "greta", "Greta", "dc:title", "GRETA Ouest");
		create(session, "/l'ouest/greta", "brest", "Agence", "dc:title", "Agence de Brest");
		create(session, "/l'ouest/greta/brest", "stages", "Folder");
		create(session, "/l'ouest/greta/brest/stages", "a", "Stage", "dc:title", "A", "stage:lifeCycle", "EnLigne");
		create(session, "/l'ouest", "stages", "Folder");
		create(session, "/l'ouest/stages", "b", "Stage", "dc:title", "B", "stage:lifeCycle", "EnLigne");
		Map<String, Object> params = new HashMap<String, Object>();
		// Sorting by Stage title fixes the order; the "!" defaults print an empty string for a
		// missing Agence or Greta.
		params.put("template", "<#list catalogueStages?sort_by(['Stage', 'title']) as item>${item.Stage.title}:${(item.Agence.title)!}:${(item.Greta.title)!};</#list>");

		Blob blob = (Blob) DafpicExample.run(automation, session, ExportToGREF.ID, root, params);

		// Stage B sits in /l'ouest/stages, outside any Agence or Greta, which gives the two empty
		// fields.
		assertEquals("A:Agence de Brest:GRETA Ouest;B::;", blob.getString());
	}
}
