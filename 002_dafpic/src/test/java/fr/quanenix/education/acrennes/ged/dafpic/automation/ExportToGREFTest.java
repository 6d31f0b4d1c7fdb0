package fr.quanenix.education.acrennes.ged.dafpic.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.core.scripting.Functions;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * J5 run by the automation host on the folder that holds the Greta of the example's tree, where
 * only one of the three Stages is "EnLigne".
 */
public class ExportToGREFTest {

	@Test
	public void exportsTheOnlineStagesContactsAndTrainingsWithTheDafpicFunctions() throws Exception {
		AutomationService automation = DafpicExample.deploy();
		CoreSession session = new CoreSession();
		DafpicExample.createTree(session);
		DocumentModel root = session.query("SELECT * FROM Folder WHERE ecm:path = '/dafpic'").get(0);
		Object previousFunctions = new Object();
		Functions.setInstance(previousFunctions);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("template", DafpicExample.GREF_TEMPLATE);

		Blob blob = (Blob) DafpicExample.run(automation, session, ExportToGREF.ID, root, params);

		assertEquals("export.xml", blob.getFilename());
		assertEquals("text/xml", blob.getMimeType());
		assertEquals("<offres>\n"
				+ "  <stage titre=\"Soudure TIG\" agence=\"Agence de Rennes\" greta=\"GRETA Est\" insee=\"35238\" public=\"42\" niveau=\"Niveau IV (BAC)\"/>\n"
				+ "  <contact nom=\"Anne Le Goff\"/>\n  <contact nom=\"Jean Martin\"/>\n"
				+ "  <formation webid=\"formation-a\" contenu=\"Soudure TIG\"/>\nok</offres>", blob.getString());
		assertSame(previousFunctions, Functions.getInstance());

		params.put("file name", "gref.xml");
		params.put("mime type", "application/xml");
		blob = (Blob) DafpicExample.run(automation, session, ExportToGREF.ID, root, params);
		assertEquals("gref.xml", blob.getFilename());
		assertEquals("application/xml", blob.getMimeType());

		params.put("template", "${catalogueStages.missing.title}");
		assertNull(DafpicExample.run(automation, session, ExportToGREF.ID, root, params));
		assertSame(previousFunctions, Functions.getInstance());
	}
}
