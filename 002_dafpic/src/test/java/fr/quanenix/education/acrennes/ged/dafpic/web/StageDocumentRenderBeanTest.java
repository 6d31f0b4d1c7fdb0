/*
 * Exercises the Stage render bean on the example tree. setUp deploys the example, builds a fresh
 * in-memory session and tree, and gives the bean the session and the tree's stage, as the host
 * would, so every test starts from the same documents. The tests cover agency lists, the training
 * and contacts resolved from the stage's reference properties, and the form listeners that change
 * those references in edit mode. They also cover localisation data, directory labels, searches and
 * the creation hook.
 */
package fr.quanenix.education.acrennes.ged.dafpic.web;

import static fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIInput;
import javax.faces.component.UINamingContainer;
import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;

/**
 * The Stage form data on the example's DAFPIC tree, with the bean set up as the Seam host does.
 */
public class StageDocumentRenderBeanTest {

	private CoreSession session;

	private DocumentModel stage;

	private StageDocumentRenderBean bean;

	@Before
	public void setUp() {
		DafpicExample.deploy();
		session = new CoreSession();
		stage = DafpicExample.createTree(session);
		bean = new StageDocumentRenderBean();
		bean.documentManager = session;
		bean.setCurrentDocument(stage);
	}

	/**
	 * Returns the first hit of the query. An empty result makes get(0) throw, so this only suits
	 * queries known to match.
	 */
	private DocumentModel find(String nxql) {
		return session.query(nxql).get(0);
	}

	/**
	 * The JSF host's part: an event from a button of the form whose hidden input of that id holds
	 * the submitted value.
	 */
	private static ActionEvent submit(String formId, String inputId, String value) throws Exception {
		// setCurrentInstance is protected, so it is called through reflection. This makes
		// FacesContext.getCurrentInstance() return a mock during the listener call.
		Method setCurrentInstance = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
		setCurrentInstance.setAccessible(true);
		setCurrentInstance.invoke(null, mock(FacesContext.class, RETURNS_DEEP_STUBS));
		UIForm form = new UIForm();
		form.setId(formId);
		// The input and the button are siblings in a naming container with the layout id
		// nxl_LayoutStage. That container sits inside a form with the given id, and the tests pass
		// both document_edit and document_create.
		UIComponent layout = new UINamingContainer();
		layout.setId("nxl_LayoutStage");
		UIInput input = new UIInput();
		input.setId(inputId);
		input.setSubmittedValue(value);
		UICommand button = new UICommand();
		layout.getChildren().add(input);
		layout.getChildren().add(button);
		form.getChildren().add(layout);
		new UIPanel().getChildren().add(form);
		return new ActionEvent(button);
	}

	private static List<String> titles(List<DocumentModel> docs) {
		List<String> titles = new ArrayList<String>();
		for (DocumentModel doc : docs) {
			titles.add(doc.getTitle());
		}
		// A null comparator sorts in natural order, so the assertions on the joined titles do not
		// depend on query order.
		titles.sort(null);
		return titles;
	}

	@Test
	public void otherAgenciesAreThoseOfTheOtherStagesOfTheTraining() {
		assertEquals("[Agence de Brest, Agence de Lorient]", titles(bean.getOtherAgenciesList()).toString());
	}

	@Test
	public void agenciesListStartsEmptyAndLeavesOutDeletedAgencies() {
		DocumentModelImpl deleted = (DocumentModelImpl) session.createDocumentModel("/dafpic/greta-est", "agence-vannes", "Agence");
		deleted.prefetchCurrentLifecycleState("deleted");
		session.createDocument(deleted);

		List<String> items = new ArrayList<String>();
		for (SelectItem item : bean.getAgenciesList()) {
			items.add(item.getValue() + "=" + item.getLabel());
		}

		// The first item has an empty value and an empty label, followed by one item per live
		// agency. Three live agencies make four items, so the deleted agency is left out.
		assertEquals("=", items.get(0));
		assertEquals(4, items.size());
		assertTrue(items.contains("/dafpic/greta-est/agence-rennes=Agence de Rennes"));
	}

	@Test
	public void linkedTrainingAndContactsFollowTheReferences() {
		assertEquals("Soudure", bean.getTraining("view").getTitle());
		assertEquals("[Anne Le Goff, Jean Martin]", titles(bean.getContactsList("view")).toString());

		DocumentModel training = find("SELECT * FROM Formation");
		DocumentModel contact = find("SELECT * FROM ContactAgence WHERE ttc:webid = 'contact-2'");
		// References may be document ids. The contacts value mixes an unknown value, a real id, an
		// empty part and the word null, and only the id resolves to a contact.
		stage.setPropertyValue("stage:refFormation", training.getId());
		stage.setPropertyValue("stage:refContacts", "unknown;" + contact.getId() + ";;null");
		session.saveDocument(stage);
		assertEquals("Soudure", bean.getTraining("view").getTitle());
		assertEquals("[Anne Le Goff]", titles(bean.getContactsList("view")).toString());

		stage.setPropertyValue("stage:refFormation", "unknown");
		stage.setPropertyValue("stage:refContacts", "");
		session.saveDocument(stage);
		// An unresolvable training gives null, and an empty contacts property also gives null
		// rather than an empty list.
		assertNull(bean.getTraining("view"));
		assertNull(bean.getContactsList("view"));
	}

	@Test
	public void formListenersAddAndDeleteReferences() throws Exception {
		DocumentModel third = create(session, "/dafpic/greta-est/agence-rennes", "c3", "ContactAgence", "dc:title", "Paul Tanguy",
				"ttc:webid", "contact-3");
		DocumentModel other = create(session, "/dafpic/greta-est/formations", "tig", "Formation", "dc:title", "TIG", "ttc:webid", "formation-b");
		// The edit-mode lists are loaded before the listeners run. The view and create reads at
		// the end show that the listeners change only this edit state.
		bean.getContactsList("edit");
		bean.getTraining("edit");

		// The listener takes semicolon-separated webids from the hidden input. Adding contact-3
		// twice in the next call leaves the list unchanged, so an already linked reference is not
		// duplicated.
		bean.listenerAddContact(submit("document_edit", "objectDocumentContactFieldInput", "contact-1;contact-2;contact-3"));
		bean.listenerAddContact(submit("document_create", "objectDocumentContactFieldInput", "contact-3;contact-3"));
		assertEquals("contact-1;contact-2;contact-3", bean.getLinkedContactsDocumentRef());
		assertEquals(3, bean.getContactsList("edit").size());

		bean.deleteContact(third);
		bean.addContact(third.getId());
		bean.deleteContact(find("SELECT * FROM ContactAgence WHERE ttc:webid = 'contact-1'"));
		// Trace: removing contact-3 leaves contact-1 and contact-2. Re-adding it by id appends
		// that id. Removing contact-1 then leaves contact-2 followed by the id.
		assertEquals("contact-2;" + third.getId(), bean.getLinkedContactsDocumentRef());
		bean.deleteContact(third);
		assertEquals("[Anne Le Goff]", titles(bean.getContactsList("edit")).toString());

		// A training can be given by id or by webid, the latest listener call replaces the
		// previous one, and deleteTraining clears it.
		bean.listenerAddTraining(submit("document_create", "objectDocumentTrainingFieldInput", other.getId()));
		assertEquals("TIG", bean.getTraining("edit").getTitle());
		bean.listenerAddTraining(submit("document_edit", "objectDocumentTrainingFieldInput", "formation-a"));
		assertEquals("Soudure", bean.getTraining("edit").getTitle());
		bean.deleteTraining();
		assertNull(bean.getTraining("edit"));

		assertEquals(2, bean.getContactsList("view").size());
		assertEquals("Soudure", bean.getTraining("create").getTitle());
	}

	@Test
	public void localisationTrainingFieldsAndDirectoryLabels() {
		DocumentModel training = find("SELECT * FROM Formation");
		GregorianCalendar start = new GregorianCalendar(2027, 0, 15);
		training.setPropertyValue("formation:dateDebut", start);
		// The date getter returns a Date as given, while a Long property such as the duration
		// gives null.
		training.setPropertyValue("formation:dateFin", new Date(0));
		training.setPropertyValue("formation:duree", 35L);
		session.saveDocument(training);

		// The values come from the stage's parent agency and its GRETA, and zip code and city are
		// joined by one space.
		assertEquals("Agence de Rennes", bean.getLocalisationData().get("agency_title"));
		assertEquals("1 rue de la Gare", bean.getLocalisationData().get("agency_address"));
		assertEquals("35000 Rennes", bean.getLocalisationData().get("agency_ZIPnCity"));
		assertEquals("rennes@greta.fr", bean.getLocalisationData().get("agency_email"));
		assertEquals("GRETA Est", bean.getLocalisationData().get("greta_title"));

		bean.getTraining("view");
		assertEquals("Soudure", bean.getTrainingField("view", "dc:title"));
		assertEquals(start.getTime(), bean.getTrainingDateField("view", "formation:dateDebut"));
		assertEquals(new Date(0), bean.getTrainingDateField("view", "formation:dateFin"));
		assertNull(bean.getTrainingDateField("view", "formation:duree"));

		// These directory names are comma-separated. Index -1 joins every level's label with " /
		// ", and a non-negative index picks one level. An index past the last level or an empty
		// value gives an empty string.
		assertEquals("Industrie / Soudage", bean.getDocumentDirectoryField("21/2101", "domaine,sousdomaine", -1));
		assertEquals("Soudage", bean.getDocumentDirectoryField("21/2101", "domaine,sousdomaine", 1));
		assertEquals("", bean.getDocumentDirectoryField("21/2101", "domaine,sousdomaine", 2));
		assertEquals("", bean.getDocumentDirectoryField("", "domaine,sousdomaine", -1));
		// The training is found by webid and its formation:domaine value labelled; an unknown
		// webid gives an empty string.
		assertEquals("Industrie", bean.getTrainingDirectoryFieldFromRef("formation-a", "domaine,sousdomaine", "formation:domaine", 0));
		assertEquals("", bean.getTrainingDirectoryFieldFromRef("formation-z", "domaine,sousdomaine", "formation:domaine", 0));
	}

	@Test
	public void searchesForContactsAndTrainings() {
		create(session, "/dafpic/greta-est/agence-brest", "c3", "ContactAgence", "contactagence:firstName", "Marie",
				"contactagence:lastName", "Martinez", "dc:title", "Marie Martinez");
		create(session, "/dafpic/greta-est/formations", "bois", "Formation", "dc:title", "Menuiserie bois", "formation:uid", "223301");

		// Surrounding spaces are trimmed and the last name matches as a prefix regardless of case,
		// so MART finds both contacts whose last name starts with Mart.
		bean.setSearchFieldLastName(" MART ");
		assertEquals("create_contact_relation_search_document_popup", bean.searchContacts());
		assertEquals("[Jean Martin, Marie Martinez]", titles(bean.getSearchDocumentContactResults()).toString());
		// A star first name and a blank last name set no criterion, so only the parent agency
		// restricts the results.
		bean.setSearchFieldFirstName("*");
		bean.setSearchFieldLastName(" ");
		bean.setParentAgencyId("/dafpic/greta-est/agence-rennes");
		bean.searchContacts();
		assertEquals("[Anne Le Goff, Jean Martin]", titles(bean.getSearchDocumentContactResults()).toString());
		assertTrue(bean.getHasSearchContactResults());

		bean.setSearchKeywords("soudure");
		assertEquals("create_training_relation_search_document_popup", bean.searchTraining());
		assertEquals("[Soudure]", titles(bean.getSearchDocumentTrainingResults()).toString());
		bean.setSearchKeywords("*");
		// Star keywords with a domain filter keep only trainings under that domain value; null
		// keywords and domains then return both trainings.
		bean.setSearchDomainKeywords(new String[] { "22/33" });
		bean.searchTraining();
		assertEquals("[Menuiserie bois]", titles(bean.getSearchDocumentTrainingResults()).toString());
		bean.setSearchKeywords(null);
		bean.setSearchDomainKeywords(null);
		bean.searchTraining();
		assertEquals(2, bean.getSearchDocumentTrainingResults().size());
	}

	@Test
	public void parentAgencyAndLifecycleOnCreation() {
		assertEquals("/dafpic/greta-est/agence-rennes", bean.getParentAgencyId());
		bean.setCurrentDocument(session.getDocument(stage.getParentRef()));
		// The same agency is found whether the current document is the stage or the folder holding
		// it.
		assertEquals("/dafpic/greta-est/agence-rennes", bean.getParentAgencyId());

		DocumentModel created = session.createDocumentModel("/dafpic/greta-est/agence-rennes/stages", "new", "Stage");
		bean.setCurrentDocument(created);
		// The hook works on a model that has not been saved yet.
		bean.onDocumentCreation();
		assertEquals("HorsLigne", created.getPropertyValue("stage:lifeCycle"));
	}
}
