/*
 * Runs SetSequenceId, IncrVisitsStage and UpdateDocumentSilently through the automation service
 * and reads the results back from the session, so each assertion checks the stored document rather
 * than the in-memory input. setUp redeploys and builds a new session and tree before each test,
 * which is why the numbering is expected to start at 0001 for webids and at 1 for agency uids.
 */
package fr.quanenix.education.acrennes.ged.dafpic.automation;

import static fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

/**
 * The visit counter, sequence id and silent save operations run by the automation host on the
 * example's deployment and DAFPIC tree.
 */
public class OperationsTest {

	private static final String STAGES = "/dafpic/greta-est/agence-rennes/stages";

	private AutomationService automation;

	private CoreSession session;

	private DocumentModel stage;

	@Before
	public void setUp() {
		automation = DafpicExample.deploy();
		session = new CoreSession();
		stage = DafpicExample.createTree(session);
	}

	private Object run(String id, Object input) throws Exception {
		return DafpicExample.run(automation, session, id, input, Collections.emptyMap());
	}

	/**
	 * Reads from the session, so changes made to a model but not saved do not show.
	 */
	private Object stored(DocumentModel doc, String property) {
		return session.getDocument(doc.getRef()).getPropertyValue(property);
	}

	@Test
	public void setSequenceIdGivesWebIdsToADocumentAReferenceAndAList() throws Exception {
		// Two Stages with the same title get 0001 and 0002, so the counter runs per type and title
		// slug. The contact's webid is built from its first and last names.
		DocumentModel first = create(session, STAGES, "s1", "Stage", "dc:title", "Mon Stage");
		DocumentModel second = create(session, STAGES, "s2", "Stage", "dc:title", "Mon Stage");
		DocumentModel contact = create(session, STAGES, "c", "ContactAgence", "contactagence:firstName", "Jean Pierre",
				"contactagence:lastName", "Le Goff");
		DocumentModel agency = create(session, "/dafpic", "a", "Agence");
		DocumentModel otherAgency = create(session, "/dafpic", "b", "Agence");

		// The same operation is given a document, then a ref, then a list of three documents.
		run(SetSequenceId.ID, first);
		run(SetSequenceId.ID, second.getRef());
		DocumentModelList list = new DocumentModelListImpl();
		list.add(contact);
		list.add(agency);
		list.add(otherAgency);
		run(SetSequenceId.ID, list);

		assertEquals("stage-mon-stage-0001", stored(first, "ttc:webid"));
		assertEquals("stage-mon-stage-0002", stored(second, "ttc:webid"));
		assertEquals("contactagence-jean-pierrele-goff-0001", stored(contact, "ttc:webid"));
		assertEquals("1", stored(agency, "structure:uid"));
		assertEquals("2", stored(otherAgency, "structure:uid"));
	}

	@Test
	public void aWebIdIsKeptOnlyWhenNoStoredDocumentCarriesIt() throws Exception {
		// "nouveau" is set only in memory and no stored document carries it, so it is kept.
		stage.setPropertyValue("ttc:webid", "nouveau");
		run(SetSequenceId.ID, stage);
		assertEquals("nouveau", stored(stage, "ttc:webid"));

		// This document is saved with "unique", so a stored document carries that webid and a new
		// one is generated.
		DocumentModel copy = create(session, STAGES, "copie", "Stage", "dc:title", "Copie", "ttc:webid", "unique");
		run(SetSequenceId.ID, copy);
		assertEquals("stage-copie-0001", stored(copy, "ttc:webid"));

		// contact-1 already belongs to a stored contact. The run fails, and the assertions show
		// that neither a new webid nor the description change was saved.
		DocumentModel twice = create(session, STAGES, "double", "Stage", "dc:title", "Double", "ttc:webid", "contact-1");
		twice.setPropertyValue("dc:description", "not saved");
		try {
			run(SetSequenceId.ID, twice);
			fail("the failure to give a UID is reported");
		} catch (OperationException e) {
		}
		assertEquals("contact-1", stored(twice, "ttc:webid"));
		assertNull(stored(twice, "dc:description"));
	}

	@Test
	public void incrVisitsStoresTheNextCount() throws Exception {
		run(IncrVisitsStage.ID, stage);
		// createTree stored 4L, so one run must store the Long 5L.
		assertEquals(5L, stored(stage, "stage:compteurVisite"));
	}

	@Test
	public void updateDocumentSilentlyStoresADocumentAndAList() throws Exception {
		stage.setPropertyValue("dc:description", "un");
		run(UpdateDocumentSilently.ID, stage);
		assertEquals("un", stored(stage, "dc:description"));

		// The second change is stored through the list form of the input.
		stage.setPropertyValue("dc:description", "deux");
		DocumentModelList list = new DocumentModelListImpl();
		list.add(stage);
		run(UpdateDocumentSilently.ID, list);
		assertEquals("deux", stored(stage, "dc:description"));
	}
}
