package fr.quanenix.education.acrennes.ged.dafpic.automation;

import fr.quanenix.education.acrennes.ged.dafpic.freemarker.AcarenDafpicFunctions;
import fr.cybero.ecm.platform.core.helper.CyberoSilentProcessRunnerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.rendering.FreemarkerRender;
import org.nuxeo.ecm.automation.core.scripting.Functions;
import org.nuxeo.ecm.automation.core.scripting.Scripting;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.impl.blob.FileBlob;
import org.nuxeo.ecm.platform.query.nxql.NXQLQueryBuilder;
import org.nuxeo.runtime.services.resource.ResourceService;

@Operation(id = ExportToGREF.ID, category = "Services", label = "Export GREF", description = "Genere un fichier d'export pour le GREF")
public class ExportToGREF {

	public static final String ID = "Services.ExportGREF";

	/** The logger. */
	private static final Log log = LogFactory.getLog(ExportToGREF.class);

	@Context
	protected ResourceService rs;

	@Context
	protected OperationContext ctx;

	@Param(name = "template", widget = "TemplateResource")
	protected String template;

	@Param(name = "file name", required = false, values = { "export.xml" })
	protected String name = "export.xml";

	@Param(name = "mime type", required = false, values = { "text/xml" })
	protected String mimetype = "text/xml";

	@OperationMethod
	public Blob run(DocumentModel doc) throws Exception {
		// The rendering runs unrestricted, so the catalogue queries see documents the calling user
		// may not be allowed to read.
		AcarenDafpicExportRunner runner = new AcarenDafpicExportRunner(ctx, doc);
		runner.runUnrestricted();
		
		// A failed rendering throws, so a blob is always returned.
		return runner.getBlob();
	}

	private class AcarenDafpicExportRunner extends CyberoSilentProcessRunnerHelper {
		private DocumentModel root;
		private Blob blob;

		public AcarenDafpicExportRunner(OperationContext ctx, DocumentModel root) {
			super(ctx.getCoreSession());
			this.root = root;
			this.blob = null;
		}

		@Override
		public void run() throws ClientException {
			// Template renderer
			FreemarkerRender ftl = new FreemarkerRender();

			AcarenDafpicFunctions localFn = null;
			Object currentFninstance = null;
			// The global Functions instance is swapped for the DAFPIC functions while the template
			// renders. The previous instance is restored in the finally block, even on failure.
			try {
				// Install the contextual custom functions
				currentFninstance = Functions.getInstance();
				localFn = new AcarenDafpicFunctions();
				Functions.setInstance(localFn);

				// The rendering session comes from the runner, so the catalogues are built with
				// its unrestricted rights.
				Map<String, Object> map = buildObjectsStructure(session, this.root);

				File tempFile = File.createTempFile("GREF-export-", ".tmp");
				// The writer is closed on every path.
				try (FileWriter writer = new FileWriter(tempFile)) {
					ftl.render(ExportToGREF.this.template, map, writer);
				}

				// The blob is built over a stream opened on the temp file and closed before the
				// file is deleted.
				try (FileInputStream in = new FileInputStream(tempFile)) {
					this.blob = new FileBlob(in, ExportToGREF.this.mimetype);
				}
				blob.setFilename(ExportToGREF.this.name);
				tempFile.delete();
			} catch (Exception e) {
				ExportToGREF.log.error("Failed to render the template '" + ExportToGREF.this.template + "', error: " + e.getMessage());
				throw new ClientException("Failed to render the template '" + ExportToGREF.this.template + "'", e);
			} finally {
				if (null != localFn) {
					localFn.uninstall();
				}
				Functions.setInstance(currentFninstance);
			}
		}

		public Blob getBlob() {
			return this.blob;
		}
	}

	/**
	 * If any catalogue query fails, the error is logged and thrown, so no template renders with the
	 * catalogue entries missing.
	 */
	private Map<String, Object> buildObjectsStructure(CoreSession session, DocumentModel document) {
		// Initialize the parameters for the template
		Map<String, Object> objStrct = Scripting.initBindings(this.ctx);

		// Fill parameters
		try {
			// Create entities catalogues
			Catalogue catalogueContacts = new Catalogue(session, document, "ContactAgence");
			// Each catalogue runs its own query below the same root, with the same live-document
			// filters.
			Catalogue catalogueFormations = new Catalogue(session, document, "Formation");
			Catalogue catalogueAgences = new Catalogue(session, document, "Agence");
			Catalogue catalogueGreta = new Catalogue(session, document, "Greta");

			// Create stages catalogue
			CatalogueStages catalogueStages = new CatalogueStages(session, document, catalogueAgences, catalogueGreta);

			// Set objects structure
			objStrct.put("catalogueStages", catalogueStages.get());
			objStrct.put("catalogueContacts", catalogueContacts.get());
			objStrct.put("catalogueFormations", catalogueFormations.get());
		} catch (ClientException e) {
			ExportToGREF.log.error("Failed to generate the GREF XML export file, error: " + e.getMessage());
			throw e;
		}

		return objStrct;
	}

	private class Catalogue {
		/** The catalogue indexed by UUID. */
		Map<String, DocumentModel> catalogue = new HashMap<String, DocumentModel>();

		/**
		 * Entries are keyed by the document reference string, which is the UUID for documents
		 * returned by a query.
		 */
		public Catalogue(CoreSession session, DocumentModel document, String type) throws ClientException {
			DocumentModelList items = session.query(NXQLQueryBuilder.getQuery("SELECT * FROM " + type + " WHERE ecm:path STARTSWITH ? " + "AND ecm:mixinType != 'HiddenInNavigation' "
					+ "AND ecm:isCheckedInVersion = 0 " + "AND ecm:currentLifeCycleState != 'deleted'", new Object[] { document.getPathAsString() }, true, true, null));
			for (DocumentModel item : items) {
				this.catalogue.put(item.getRef().toString(), item);
			}
		}

		/**
		 * Get the entire catalogue.
		 * 
		 * @return the catalogue
		 */
		public Map<String, DocumentModel> get() {
			return this.catalogue;
		}

		/**
		 * Get an item by its UUID.
		 * 
		 * @param reference
		 *            the item's UUID
		 * @return the item
		 */
		public DocumentModel get(String reference) {
			return this.catalogue.get(reference);
		}
	}

	/**
	 * Each entry maps "Stage" and "Agence" to documents (Agence to null when none was found), and
	 * adds "Greta" only when one was found.
	 */
	private class CatalogueStages {
		List<Map<String, DocumentModel>> catalogue = new ArrayList<Map<String, DocumentModel>>();

		public CatalogueStages(CoreSession session, DocumentModel document, Catalogue agences, Catalogue gretas) throws ClientException {
			// Only Stages whose stage:lifeCycle is 'EnLigne' are kept. The last two clauses are
			// joined without a space before AND.
			DocumentModelList stages = session.query(NXQLQueryBuilder.getQuery(
					"SELECT * FROM Stage " + "WHERE ecm:path STARTSWITH ? " + "AND ecm:mixinType != 'HiddenInNavigation' " + "AND ecm:isCheckedInVersion = 0 "
							+ "AND ecm:currentLifeCycleState != 'deleted'" + "AND stage:lifeCycle = 'EnLigne'", new Object[] { document.getPathAsString() }, true, true, null), null, -1);

			Iterator<DocumentModel> stagesItr = stages.iterator();
			while (stagesItr.hasNext()) {
				DocumentModel stage = stagesItr.next();
				Map<String, DocumentModel> stageItem = new HashMap<String, DocumentModel>();
				// Get agence
				DocumentRef stageFolderRef = stage.getParentRef();
				// The Agence is expected two levels above the Stage (Stage, then its folder, then
				// the Agence). If it is not in the Agence catalogue, agence is null, and so is the
				// Greta.
				DocumentRef agenceRef = session.getDocument(stageFolderRef).getParentRef();
				DocumentModel agence = agences.get(agenceRef.toString());

				// Get greta
				DocumentRef gretaRef = null != agence ? agence.getParentRef() : null;
				// The Greta is the direct parent of the Agence, but it may be outside this root or
				// of another type, so it can be absent.
				DocumentModel greta = null != gretaRef ? gretas.get(gretaRef.toString()) : null;

				// Build entry item
				stageItem.put("Stage", stage);
				stageItem.put("Agence", agence);
				if (null != greta) {
					stageItem.put("Greta", greta);
				}

				this.catalogue.add(stageItem);
			}
		}

		/**
		 * Get the entire catalogue.
		 * 
		 * @return the catalogue
		 */
		public List<Map<String, DocumentModel>> get() {
			return this.catalogue;
		}
	}
}
