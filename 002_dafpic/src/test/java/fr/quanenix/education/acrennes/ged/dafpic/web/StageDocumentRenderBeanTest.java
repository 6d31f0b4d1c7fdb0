package fr.quanenix.education.acrennes.ged.dafpic.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.education.acrennes.ged.dafpic.example.DafpicExample;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;

/**
 * J10 on the example's DAFPIC tree, with the bean set up as the Seam host does.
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

	private static List<String> titles(List<DocumentModel> docs) {
		List<String> titles = new ArrayList<String>();
		for (DocumentModel doc : docs) {
			titles.add(doc.getTitle());
		}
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

		assertEquals("=", items.get(0));
		assertEquals(4, items.size());
		assertTrue(items.contains("/dafpic/greta-est/agence-rennes=Agence de Rennes"));
	}
}
