/*
 * Wires the DAFPIC bundles into a host by hand and drives them end to end. deploy registers the
 * framework services: the denormalizing index writer, the GREF CSV tables, the UID generators, the
 * automation operations and some vocabulary entries. createTree fills a session with a Greta,
 * three agencies with stage folders, two contacts, one Formation and three Stages on it. inject
 * and run play the Seam host and the automation host, setting @In fields and running operations by
 * id. main calls deploy before creating the session and tree, as the tests do, then exercises the
 * beans and every registered operation on that tree.
 */
package fr.quanenix.education.acrennes.ged.dafpic.example;

import fr.cybero.ecm.platform.core.helper.CyberoDirectoryMngtHelper;
import fr.cybero.es.dafpic.writer.DenormalizationJsonESDocumentWriter;
import fr.quanenix.education.acrennes.ged.dafpic.actions.DafpicDocumentActionsBean;
import fr.quanenix.education.acrennes.ged.dafpic.automation.ExportToGREF;
import fr.quanenix.education.acrennes.ged.dafpic.automation.IncrVisitsStage;
import fr.quanenix.education.acrennes.ged.dafpic.automation.SetSequenceId;
import fr.quanenix.education.acrennes.ged.dafpic.automation.UpdateDocumentSilently;
import fr.quanenix.education.acrennes.ged.dafpic.services.DAFPICUIDGenerator;
import fr.quanenix.education.acrennes.ged.dafpic.services.WebIdsGenerator;
import fr.quanenix.education.acrennes.ged.dafpic.web.StageDocumentFormBean;
import fr.quanenix.education.acrennes.ged.dafpic.web.StageDocumentRenderBean;

import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.model.SelectItem;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonFactory;
import org.jboss.seam.annotations.In;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.platform.ui.web.api.NavigationContext;
import org.nuxeo.ecm.platform.uidgen.service.UIDGeneratorService;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.services.resource.ResourceService;

/**
 * Example of the host's part for parts 001 and 002: deploys what the bundles contribute on the
 * stand-in host, fills the repository with a small DAFPIC tree and calls the jobs' starts.
 */
public class DafpicExample {

	/** The GREF tables shipped with the bundle. */
	public static final String[] GREF_TABLES = { "catalogue_CODES_INSEE", "catalogue_CODES_ORGANISMES" };

	/** A template of the caller's for the GREF export. */
	public static final String GREF_TEMPLATE = "<offres>\n<#list catalogueStages as item>"
			+ "  <stage titre=\"${Fn.escapeXML(item.Stage.title)}\" agence=\"${item.Agence.title}\" greta=\"${(item.Greta.title)!}\""
			+ " insee=\"${Fn.getInseeCode(item.Agence.getPropertyValue('structure:postalCode'))}\""
			+ " public=\"${Fn.getCodePublic('40')}\" niveau=\"${Fn.getVocabularyLabelList('niveau', item.Stage.getPropertyValue('stage:niveauValidation'))}\"/>\n"
			+ "</#list><#list catalogueContacts?values?sort_by('title') as c>  <contact nom=\"${c.title}\"/>\n</#list>"
			+ "<#list catalogueFormations?values as f>  <formation webid=\"${f.getPropertyValue('ttc:webid')}\""
			+ " contenu=\"${Fn.extractTextFromHTML(f.getPropertyValue('formation:contenu'))}\"/>\n</#list>"
			+ "${Fn.logger('INFO', 'export done')}</offres>";

	/**
	 * Deploys the bundles' contributions: the denormalizing writer of the index, the GREF tables,
	 * the UID generators, the operations and the vocabularies.
	 */
	public static AutomationService deploy() {
		// Documents created after this registration are indexed with the Formation, contacts and
		// ancestors inlined into Stage sources.
		Framework.registerService(ElasticSearchService.class, new ElasticSearchService(new DenormalizationJsonESDocumentWriter()));
		ResourceService resources = new ResourceService();
		for (String table : GREF_TABLES) {
			// Each table is registered under its bare name, with its URL resolved from
			// /gref/<name>.csv on the classpath.
			resources.addResource(table, DafpicExample.class.getResource("/gref/" + table + ".csv"));
		}
		Framework.registerService(ResourceService.class, resources);
		UIDGeneratorService uidGenerators = new UIDGeneratorService();
		// One generator instance serves Stage, ContactAgence and Formation and fills ttc:webid.
		// OperationsTest expects webids built from the type and a title slug plus a counter, such
		// as "stage-mon-stage-0001".
		WebIdsGenerator webIds = new WebIdsGenerator();
		for (String type : new String[] { "Stage", "ContactAgence", "Formation" }) {
			uidGenerators.registerGenerator(webIds, type, "ttc:webid");
		}
		// Agencies get a separate generator on structure:uid; OperationsTest expects plain
		// counters, "1" then "2".
		uidGenerators.registerGenerator(new DAFPICUIDGenerator(), "Agence", "structure:uid");
		Framework.registerService(UIDGeneratorService.class, uidGenerators);
		AutomationService automation = new AutomationService();
		// run finds each operation by the ID constant of its class.
		for (Class<?> operation : new Class<?>[] { ExportToGREF.class, IncrVisitsStage.class, SetSequenceId.class, UpdateDocumentSilently.class }) {
			automation.putOperation(operation);
		}
		Framework.registerService(AutomationService.class, automation);
		CyberoDirectoryMngtHelper directories = CyberoDirectoryMngtHelper.instance();
		// The "niveau" entry feeds the template's getVocabularyLabelList; the "domaine" and
		// "sousdomaine" entries are read by getTrainingDirectoryFieldFromRef in main.
		directories.addEntry("niveau", "4", "Niveau IV (BAC)");
		directories.addEntry("domaine", "21", "Industrie");
		directories.addEntry("sousdomaine", "2101", "Soudage");
		return automation;
	}

	/** Creates a document with its properties given as name, value pairs. */
	public static DocumentModel create(CoreSession session, String parentPath, String name, String type, Serializable... properties) {
		DocumentModel doc = session.createDocumentModel(parentPath, name, type);
		// Same name, value pair contract as in the tests: an odd count or a non-String name
		// throws.
		for (int i = 0; i < properties.length; i += 2) {
			doc.setPropertyValue((String) properties[i], properties[i + 1]);
		}
		return session.createDocument(doc);
	}

	/**
	 * Fills the repository with a root folder holding a Greta, its agencies with their stage
	 * folders and contacts, a Formation, and Stages on that Formation in three agencies.
	 *
	 * @return the Stage of the "Agence de Rennes"
	 */
	public static DocumentModel createTree(CoreSession session) {
		// Each parent must exist before its children are created, so the order of these calls
		// follows the path depth.
		create(session, "/", "dafpic", "Folder", "dc:title", "DAFPIC");
		create(session, "/dafpic", "greta-est", "Greta", "dc:title", "GRETA Est");
		create(session, "/dafpic/greta-est", "formations", "Folder", "dc:title", "Formations");
		create(session, "/dafpic/greta-est/formations", "soudure", "Formation", "dc:title", "Soudure", "ttc:webid", "formation-a",
				"formation:uid", "212101", "formation:domaine", "21/2101", "formation:contenu", "<p>Soudure <b>TIG</b></p>");
		// Each triple gives the path suffix, the city and the postal code; the template passes the
		// postal code to getInseeCode.
		for (String[] agency : new String[][] { { "rennes", "Rennes", "35000" }, { "brest", "Brest", "29200" }, { "lorient", "Lorient", "56100" } }) {
			String path = "/dafpic/greta-est/agence-" + agency[0];
			create(session, "/dafpic/greta-est", "agence-" + agency[0], "Agence", "dc:title", "Agence de " + agency[1],
					"structure:postalAddress", "1 rue de la Gare", "structure:postalCode", agency[2], "structure:locality", agency[1],
					"structure:telephoneNumber", "02 99 00 00 00", "structure:fax", "02 99 00 00 01", "structure:mail", agency[0] + "@greta.fr");
			create(session, path, "stages", "Folder", "dc:title", "Stages");
		}
		// Both contacts live in the Rennes agency, and their webids are the ones the Rennes
		// Stage's refContacts names.
		create(session, "/dafpic/greta-est/agence-rennes", "jean-martin", "ContactAgence", "dc:title", "Jean Martin",
				"contactagence:firstName", "Jean", "contactagence:lastName", "Martin", "ttc:webid", "contact-1");
		create(session, "/dafpic/greta-est/agence-rennes", "anne-le-goff", "ContactAgence", "dc:title", "Anne Le Goff",
				"contactagence:firstName", "Anne", "contactagence:lastName", "Le Goff", "ttc:webid", "contact-2");
		// The Brest and Lorient Stages are "HorsLigne" and have no contacts, so ExportToGREFTest
		// expects only the Rennes Stage in the export.
		for (String agency : new String[] { "brest", "lorient" }) {
			create(session, "/dafpic/greta-est/agence-" + agency + "/stages", "soudure", "Stage", "dc:title", "Soudure " + agency,
					"stage:refFormation", "formation-a", "stage:lifeCycle", "HorsLigne");
		}
		// Created last so it can be returned. compteurVisite is a Long, 4L, which OperationsTest
		// expects to become 5L after one IncrVisitsStage run.
		return create(session, "/dafpic/greta-est/agence-rennes/stages", "soudure", "Stage", "dc:title", "Soudure TIG",
				"stage:refFormation", "formation-a", "stage:refContacts", "contact-1;contact-2", "stage:lifeCycle", "EnLigne",
				"stage:compteurVisite", 4L, "stage:niveauValidation", "4", "ttc:webid", "stage-soudure");
	}

	/** Does the Seam host's part: sets the bean's @In field of that name. */
	public static void inject(Object bean, String name, Object value) throws ReflectiveOperationException {
		// Walks up to Object, so inherited @In fields are set too; every field with that name and
		// the annotation is set, including one per class in the hierarchy.
		for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name) && field.isAnnotationPresent(In.class)) {
					// Lets non-public fields be written.
					field.setAccessible(true);
					field.set(bean, value);
				}
			}
		}
	}

	/** Runs an operation on an input, as the automation host does. */
	public static Object run(AutomationService automation, CoreSession session, String id, Object input, Map<String, ?> params)
			throws Exception {
		// The context carries the session and the input; params are passed through unchanged.
		OperationContext ctx = new OperationContext(session);
		ctx.setInput(input);
		return automation.run(ctx, id, params);
	}

	public static void main(String[] args) throws Exception {
		AutomationService automation = deploy();
		CoreSession session = new CoreSession();
		DocumentModel stage = createTree(session);

		StringWriter json = new StringWriter();
		JsonGenerator jg = new JsonFactory().createJsonGenerator(json);
		// Prints the Stage's source with its Formation, contacts, Agence and Greta inlined.
		new DenormalizationJsonESDocumentWriter().writeDoc(jg, stage, null, null, null);
		System.out.println("Stage source: " + json);

		StageDocumentRenderBean render = new StageDocumentRenderBean();
		// The render bean reads the repository through this field, so the field is injected before
		// any getter is called.
		inject(render, "documentManager", session);
		// The getters below work relative to this current document.
		render.setCurrentDocument(stage);
		System.out.print("Other agencies of the training:");
		for (DocumentModel agency : render.getOtherAgenciesList()) {
			System.out.print(" " + agency.getTitle() + " (" + agency.getPathAsString() + ")");
		}
		System.out.print("\nAgencies list:");
		for (SelectItem item : render.getAgenciesList()) {
			System.out.print(" [" + item.getValue() + "|" + item.getLabel() + "]");
		}
		System.out.println("\nTraining: " + render.getTraining("view").getTitle() + ", contacts: " + render.getContactsList("view").size()
				+ ", localisation: " + new java.util.TreeMap<String, String>(render.getLocalisationData()));
		System.out.println("Training domain: " + render.getTrainingDirectoryFieldFromRef("formation-a", "domaine,sousdomaine", "formation:domaine", -1));
		render.setSearchFieldLastName("mart");
		render.searchContacts();
		System.out.println("Contacts found for 'mart': " + render.getResultContactDocuments().get(0).getTitle());

		DafpicDocumentActionsBean actions = new DafpicDocumentActionsBean();
		inject(actions, "documentManager", session);
		// The Greta is found by query, then fetched through the session by its id.
		DocumentModel greta = session.getDocument(new IdRef(session.query("SELECT * FROM Greta").get(0).getId()));
		// NavigationContext is given as a lambda that always returns the Greta as the current
		// document.
		inject(actions, "navigationContext", (NavigationContext) () -> greta);
		System.out.println("Greta has DAFPIC content: " + actions.hasDafpicContent());

		// The visit counter is read back from the session, so the printed value is the stored one.
		run(automation, session, IncrVisitsStage.ID, stage, Collections.emptyMap());
		System.out.println("Visits: " + session.getDocument(stage.getRef()).getPropertyValue("stage:compteurVisite"));

		// The new Stage is saved without a webid; SetSequenceId then gives it one.
		DocumentModel newStage = session.createDocument(session.createDocumentModel("/dafpic/greta-est/agence-rennes/stages", "mon-stage", "Stage"));
		newStage.setPropertyValue("dc:title", "Mon Stage");
		run(automation, session, SetSequenceId.ID, newStage, Collections.emptyMap());
		// Sorting agencies by title puts "Agence de Brest" first. Its ref, not the document, is
		// passed to show that both input forms are accepted.
		DocumentModel agency = session.query("SELECT * FROM Agence ORDER BY dc:title").get(0);
		run(automation, session, SetSequenceId.ID, agency.getRef(), Collections.emptyMap());
		System.out.println("Webid: " + session.getDocument(newStage.getRef()).getPropertyValue("ttc:webid") + ", agency uid: "
				+ session.getDocument(agency.getRef()).getPropertyValue("structure:uid"));

		// The description changes only in memory until UpdateDocumentSilently stores it, which the
		// read-back shows.
		newStage.setPropertyValue("dc:description", "Saved silently");
		run(automation, session, UpdateDocumentSilently.ID, newStage, Collections.emptyMap());
		System.out.println("Description: " + session.getDocument(newStage.getRef()).getPropertyValue("dc:description"));

		System.out.println("Hidden input converter: " + new StageDocumentFormBean().getHiddenInputConverter().getAsString(null, null, 42));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("template", GREF_TEMPLATE);
		// The export runs on the /dafpic folder with only the template given, so the Blob's file
		// name and mime type are the defaults.
		Blob export = (Blob) run(automation, session, ExportToGREF.ID, session.getDocument(new IdRef(session.query("SELECT * FROM Folder WHERE ecm:path = '/dafpic'").get(0).getId())), params);
		System.out.println(export.getFilename() + " (" + export.getMimeType() + "):\n" + export.getString());
	}
}
