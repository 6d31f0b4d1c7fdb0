/*
 * Tests how a Stage is indexed, read back and queried. The index writer inlines the Stage's
 * referenced Formation and contacts, and its Agence and Greta ancestors, into the JSON source. The
 * reader rebuilds a composite document from that source, and the two query helpers search the
 * index. Before each test, createTree registers an ElasticSearchService backed by the
 * denormalizing writer and builds a new session and tree, so every test starts from the same
 * repository. Sources are made by writing a document with a Jackson generator and parsing the text
 * back into a map; field() then reads the inlined objects out of that map.
 */
package fr.cybero.es.dafpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.cybero.es.dafpic.model.CompositeDocumentModelImpl;
import fr.cybero.es.dafpic.query.helper.DenormalizedQueryHelper;
import fr.cybero.es.dafpic.query.helper.EsQueryHelper;
import fr.cybero.es.dafpic.reader.DafpicJsonDocumentModelReader;
import fr.cybero.es.dafpic.writer.DenormalizationJsonESDocumentWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.util.JsonGeneratorDelegate;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.api.Framework;

/**
 * A Stage indexed, read back and queried, in a stage folder of an Agence of a Greta, with a
 * Formation and two contacts, indexed as the host indexes them.
 */
public class DenormalizationTest {

	/**
	 * One mapper per test instance serves both sides: its JSON factory creates the generators, and
	 * it parses the written text back into maps.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Replaced on every createTree call; the threading test relies on this to get a second,
	 * separate session and tree.
	 */
	private CoreSession session;

	/**
	 * Kept so the reader test can compare id, parent ref, title and lifecycle state with the
	 * linked copy rebuilt from the source.
	 */
	private DocumentModel agency;

	private DocumentModel stage;

	/**
	 * Registers the service before any document is created, so the session's index writes through
	 * the denormalizing writer from the start.
	 */
	@Before
	public void createTree() {
		Framework.registerService(ElasticSearchService.class, new ElasticSearchService(new DenormalizationJsonESDocumentWriter()));
		session = new CoreSession();
		create("/", "greta", "Greta", "dc:title", "GRETA Est");
		// Built through DocumentModelImpl so its lifecycle state can be preset to "approved"; the
		// reader test checks that this state survives the round trip through the source.
		DocumentModelImpl model = (DocumentModelImpl) session.createDocumentModel("/greta", "rennes", "Agence");
		model.prefetchCurrentLifecycleState("approved");
		model.setPropertyValue("dc:title", "Agence de Rennes");
		model.setPropertyValue("structure:postalCode", "35000");
		agency = session.createDocument(model);
		create("/greta/rennes", "stages", "Folder");
		// The Formation sits at the root, far from the Stage, so the test expects it to be found
		// by its ttc:webid and not by its location.
		create("/", "soudure", "Formation", "ttc:webid", "formation-a", "dc:title", "Soudure");
		create("/greta/rennes", "c1", "ContactAgence", "ttc:webid", "contact-1");
		create("/greta/rennes", "c2", "ContactAgence", "ttc:webid", "contact-2");
		// refContacts holds contact webids separated by a semicolon; the writer test expects them
		// inlined in that same order, contact-1 then contact-2.
		stage = create("/greta/rennes/stages", "stage", "Stage", "dc:title", "Stage", "stage:refFormation", "formation-a",
				"stage:refContacts", "contact-1;contact-2", "stage:lifeCycle", "EnLigne");
	}

	/**
	 * Properties come as name, value pairs: an odd count throws ArrayIndexOutOfBoundsException at
	 * properties[i + 1], and a name that is not a String throws ClassCastException.
	 */
	private DocumentModel create(String parent, String name, String type, Serializable... properties) {
		DocumentModel doc = session.createDocumentModel(parent, name, type);
		for (int i = 0; i < properties.length; i += 2) {
			doc.setPropertyValue((String) properties[i], properties[i + 1]);
		}
		return session.createDocument(doc);
	}

	private String json(DocumentModel doc) throws Exception {
		StringWriter json = new StringWriter();
		JsonGenerator jg = mapper.getJsonFactory().createJsonGenerator(json);
		// The three trailing arguments are null; these tests need only the document itself
		// written.
		new DenormalizationJsonESDocumentWriter().writeDoc(jg, doc, null, null, null);
		return json.toString();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> source(DocumentModel doc) throws Exception {
		// Parsing into a Map turns inlined documents into nested maps and lists, which field() and
		// the List casts in the tests rely on.
		return mapper.readValue(json(doc), Map.class);
	}

	@SuppressWarnings("unchecked")
	private static Object field(Object source, String name) {
		// If the inlined field is absent, source is null and this call throws
		// NullPointerException, so callers first check that the key is present.
		return ((Map<String, Object>) source).get(name);
	}

	@Test
	public void writeDocInlinesTheTrainingContactsAgencyAndGreta() throws Exception {
		String json = json(stage);
		Map<String, Object> source = source(stage);

		// The raw reference properties stay in the source next to the objects inlined from them.
		assertEquals("formation-a", source.get("stage:refFormation"));
		assertEquals("EnLigne", source.get("stage:lifeCycle"));
		assertEquals("Soudure", field(source.get("stage:formation"), "dc:title"));
		List<?> contacts = (List<?>) source.get("stage:contacts");
		assertEquals("contact-1", field(contacts.get(0), "ttc:webid"));
		assertEquals("contact-2", field(contacts.get(1), "ttc:webid"));
		assertEquals("Agence de Rennes", field(source.get("stage:agence"), "dc:title"));
		assertEquals("GRETA Est", field(source.get("stage:greta"), "dc:title"));
		// indexOf equals lastIndexOf only if the key occurs once, since the earlier assertion
		// already shows it is present.
		assertEquals("each parent is written once", json.indexOf("\"stage:agence\""), json.lastIndexOf("\"stage:agence\""));
	}

	@Test
	public void unresolvedReferencesAndMissingParentsAreLeftOut() throws Exception {
		// A second Formation with the same webid makes the reference ambiguous; the test expects
		// no Formation inlined rather than one picked at random.
		create("/", "soudure-bis", "Formation", "ttc:webid", "formation-a");
		create("/", "orphans", "Folder");
		// This Stage's folder has no Agence or Greta above it. Its contact list mixes a valid
		// webid with the literal "null", a blank entry and an unknown webid, and only contact-2 is
		// expected to remain.
		DocumentModel orphan = create("/orphans", "stage", "Stage", "stage:refFormation", "formation-a",
				"stage:refContacts", "contact-2;null; ;unknown");

		Map<String, Object> source = source(orphan);

		assertFalse("two Formations carry the reference", source.containsKey("stage:formation"));
		List<?> contacts = (List<?>) source.get("stage:contacts");
		assertEquals(1, contacts.size());
		assertEquals("contact-2", field(contacts.get(0), "ttc:webid"));
		assertFalse(source.containsKey("stage:agence"));
		assertFalse(source.containsKey("stage:greta"));
		// The reader still rebuilds the document when the source has no agence key; asking for
		// that linked document then gives null.
		DocumentModel read = new DafpicJsonDocumentModelReader(session.getSessionId(), source).getDocumentModel();
		assertEquals(orphan.getId(), read.getId());
		assertNull(((CompositeDocumentModelImpl) read).getLinkedDocument("stage:agence"));

		// formation-z matches no document, which also leaves the field out.
		DocumentModel unknown = create("/orphans", "other", "Stage", "stage:refFormation", "formation-z");
		assertFalse(source(unknown).containsKey("stage:formation"));
	}

	@Test
	public void aDocumentOtherThanAStageKeepsItsPlainProperties() throws Exception {
		// The same reference properties on a Note are not resolved: refContacts stays a raw string
		// and no inlined fields appear.
		DocumentModel note = create("/greta/rennes/stages", "note", "Note", "stage:refFormation", "formation-a",
				"stage:refContacts", "contact-1");

		Map<String, Object> source = source(note);

		assertEquals("contact-1", source.get("stage:refContacts"));
		assertFalse(source.containsKey("stage:formation"));
		assertFalse(source.containsKey("stage:contacts"));
		assertFalse(source.containsKey("stage:agence"));
	}

	@Test
	public void aWriteLooksUpThroughItsOwnSessionWhileAnotherThreadWrites() throws Exception {
		// Keep the first tree's Stage and Formation id before createTree replaces the session and
		// builds a second tree that also has a formation-a.
		DocumentModel firstStage = stage;
		String formationId = session.query("SELECT * FROM Formation").get(0).getId();
		createTree();
		DocumentModel otherStage = stage;
		StringWriter json = new StringWriter();
		// When the writer emits the stage:refFormation field name, this generator runs a full
		// write of the other tree's Stage on a new thread and waits for it. The other write
		// therefore happens in the middle of the first one.
		JsonGenerator jg = new JsonGeneratorDelegate(mapper.getJsonFactory().createJsonGenerator(json)) {
			@Override
			public void writeFieldName(String name) throws IOException {
				super.writeFieldName(name);
				if ("stage:refFormation".equals(name)) {
					Thread other = new Thread(() -> {
						try {
							json(otherStage);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					});
					other.start();
					try {
						other.join();
					} catch (InterruptedException e) {
						// writeFieldName may only throw IOException, so the interruption is
						// wrapped in one.
						throw new IOException(e);
					}
				}
			}
		};

		new DenormalizationJsonESDocumentWriter().writeDoc(jg, firstStage, null, null, null);

		// Passes only if the Formation inlined for the first Stage is the first session's, so the
		// lookup went through the written document's own session even while the other thread was
		// writing.
		assertEquals(formationId, field(mapper.readValue(json.toString(), Map.class).get("stage:formation"), "ecm:uuid"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theReaderRebuildsTheStageWithItsImmutableAgency() throws Exception {
		Map<String, Object> source = source(stage);
		((Map<String, Object>) source.get("stage:agence")).put("ecm:isProxy", true);
		DocumentModel doc = new DafpicJsonDocumentModelReader(session.getSessionId(), source).getDocumentModel();

		assertEquals("Stage", doc.getType());
		assertEquals(stage.getId(), doc.getId());
		assertEquals(stage.getPathAsString(), doc.getPathAsString());
		assertEquals("formation-a", doc.getPropertyValue("stage:refFormation"));
		DocumentModel linked = ((CompositeDocumentModelImpl) doc).getLinkedDocument("stage:agence");
		assertEquals(agency.getId(), linked.getId());
		assertEquals("/greta/rennes", linked.getPathAsString());
		assertEquals(agency.getParentRef(), linked.getParentRef());
		assertEquals("Agence de Rennes", linked.getTitle());
		assertEquals("35000", linked.getPropertyValue("structure:postalCode"));
		assertEquals("approved", linked.getCurrentLifeCycleState());
		assertTrue(linked.isProxy());
		// The rebuilt linked document is expected to be immutable.
		assertTrue(linked.isImmutable());
	}

	@Test
	public void theHelpersQueryTheIndex() {
		// Sorting by webid in descending order with a limit of 1 leaves only contact-2. Hits are
		// fetched through the session, so the returned document belongs to it.
		DocumentModelList contacts = EsQueryHelper.query(session, "SELECT * FROM ContactAgence ORDER BY ttc:webid DESC", 1);
		assertEquals(1, contacts.size());
		assertEquals("contact-2", contacts.get(0).getPropertyValue("ttc:webid"));
		assertEquals(session, contacts.get(0).getCoreSession());

		DocumentModelList stages = DenormalizedQueryHelper.query(session,
				"select * from Stage where stage:formation.ttc:webid = 'formation-a'");
		assertEquals(1, stages.size());
		assertEquals("Agence de Rennes", ((CompositeDocumentModelImpl) stages.get(0)).getLinkedDocument("stage:agence").getTitle());
		// With no hit, the helper returns an empty list, not null.
		assertTrue(DenormalizedQueryHelper.query(session, "select * from Stage where stage:formation.ttc:webid = 'other'").isEmpty());
		assertTrue(EsQueryHelper.query(session, "SELECT * FROM Formation WHERE ttc:webid = 'x'").isEmpty());
	}
}
