package fr.quanenix.education.acrennes.ged.dafpic.actions;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.platform.query.nxql.NXQLQueryBuilder;
import org.nuxeo.ecm.platform.ui.web.api.NavigationContext;

/**
 * Default implementation to query available actions per DAFPIC document.
 * 
 */
@Name("dafpicDocumentActions")
@Scope(ScopeType.EVENT)
@Install(precedence = Install.FRAMEWORK)
public class DafpicDocumentActionsBean implements DafpicDocumentActions, Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = -3975302890212588117L;

	/** The document manager. */
	@In(create = true, required = false)
	protected transient CoreSession documentManager;

	/** The navigation context. */
	@In(create = true)
	protected transient NavigationContext navigationContext;

	/** The logger. */
	private static final Log log = LogFactory.getLog(DafpicDocumentActionsBean.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDafpicContent() {
		// Status
		boolean status = false;

		// Current document
		DocumentModel currentDoc = this.navigationContext.getCurrentDocument();

		// Search DAFPIC contents
		try {
			// The current document's path is passed as a parameter of the NXQL query. Versions and
			// deleted documents are excluded, so only live Stage documents under this path count.
			DocumentModelList res = this.documentManager.query(NXQLQueryBuilder.getQuery(
					"SELECT * FROM Stage WHERE ecm:path STARTSWITH ? AND ecm:mixinType != 'HiddenInNavigation' " + "AND ecm:isCheckedInVersion = 0 "
							+ "AND ecm:currentLifeCycleState != 'deleted'", new Object[] { currentDoc.getPathAsString() }, true, true, null));
			// Any Stage match is enough; the result list is not inspected further.
			if (!res.isEmpty()) {
				status = true;
			}
		} catch (ClientException e) {
			// A query failure is only logged, and the method then reports false as if no Stage
			// were found.
			DafpicDocumentActionsBean.log.error("Failed to check if the document contains DAFPIC documents, error: " + e.getMessage());
		}

		return status;
	}

}
