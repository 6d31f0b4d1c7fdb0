/*
 * Checks the DAFPIC template functions against deployed example data plus organisation rows. setUp
 * writes three organisation rows to a temporary CSV and registers that file as the
 * catalogue_CODES_ORGANISMES resource, then builds the functions object. The tests assert lookups
 * by INSEE code, GRETA name and agency name, code mappings, directory labels and the text helpers.
 * tearDown uninstalls the object after each test.
 */
package fr.quanenix.education.acrennes.ged.dafpic.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.services.resource.ResourceService;

/**
 * The DAFPIC functions on the shipped INSEE table and on organisation rows deployed in place of the
 * shipped ones.
 */
public class AcarenDafpicFunctionsTest {

	private AcarenDafpicFunctions fn;

	@Before
	public void setUp() throws Exception {
		DafpicExample.deploy();
		// The file is deleted when the JVM exits. Its header names the REFERENCE and SIGLE
		// columns, and the acronyms are written in capitals without apostrophes or accents.
		File organisations = File.createTempFile("organismes", ".csv");
		organisations.deleteOnExit();
		Files.write(organisations.toPath(), "REFERENCE,SIGLE\nR1,GRETA DE L EST\nR2,GRETA COTE D EMERAUDE\nR3,GRETA DU PAYS DE RENNES\n".getBytes("US-ASCII"));
		// Registration comes before construction, so the organisation rows are in place when the
		// functions object is created.
		Framework.getService(ResourceService.class).addResource("catalogue_CODES_ORGANISMES", organisations.toURI().toURL());
		fn = new AcarenDafpicFunctions();
	}

	@After
	public void tearDown() {
		fn.uninstall();
	}

	@Test
	public void gretaTableLookups() throws Exception {
		assertEquals("35238", fn.getInseeCode("35000"));
		// An unknown code and a blank string both give an empty string, not null.
		assertEquals("", fn.getInseeCode("99999"));
		assertEquals("", fn.getInseeCode(" "));

		// The expected matches ignore case, apostrophes and accents: "Greta de l'Est" finds the
		// row written GRETA DE L EST, and the accented name finds R2.
		assertEquals("R1", fn.getCodeGreta("Greta de l'Est"));
		assertEquals("R2", fn.getCodeGreta("Gréta Côte d'Émeraude"));
		assertEquals("", fn.getCodeGreta("Greta de l Ouest"));

		assertEquals("R3", fn.getCodeAgence("Agence de Rennes - Nord"));
		assertEquals("", fn.getCodeAgence("Agence de Brest"));
		// Only the organisation catalogue was registered, so the public-codes resource must still
		// resolve to null.
		assertNull(DafpicResourceLocatorHelper.instance().getResourceFile("catalogue_CODES_PUBLICS"));
	}

	@Test
	public void codesLabelsAndText() throws Exception {
		assertEquals("42", fn.getCodePublic("40"));
		assertEquals("41", fn.getCodePublic("41"));
		assertEquals("", fn.getCodePublic(null));

		assertEquals("Industrie / Soudage", fn.getVocabularyLabelList("domaine;sousdomaine", "21/2101"));
		assertEquals("", fn.getVocabularyLabelList("domaine", ""));
		assertEquals("Soudage", fn.getVocabularyLabelItem("domaine;sousdomaine", "21/2101", 2));
		assertEquals("", fn.getVocabularyLabelItem("domaine;sousdomaine", "21/2101", 3));

		assertEquals("a&lt;b &amp; &apos;c&apos;", fn.escapeXML("a<b & 'c'"));
		assertEquals("Soudure TIG", fn.extractTextFromHTML("<p>Soudure <b>TIG</b></p>"));
		assertEquals("ok", fn.logger("SEVERE", "message"));
	}
}
