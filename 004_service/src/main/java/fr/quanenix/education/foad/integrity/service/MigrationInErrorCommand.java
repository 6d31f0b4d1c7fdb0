/*
 * A Nuxeo command that, run against a session, writes the value "err" into the given workspace's
 * ttc:modelVersion property.
 */
package fr.quanenix.education.foad.integrity.service;

import fr.cybero.portail.cms.nuxeo.api.INuxeoCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.client.Session;
import org.nuxeo.ecm.automation.client.adapters.DocumentService;
import org.nuxeo.ecm.automation.client.model.Document;

public class MigrationInErrorCommand implements INuxeoCommand {

	private Log log = LogFactory.getLog("org.osivia.directory.v2");
	/**
	 * Set once by the constructor; it is the only document execute writes to.
	 */
	private Document workspace;
	
	public MigrationInErrorCommand(Document workspace){
		this.workspace = workspace;
	}
	

	/**
	 * Yields null, so the caller gets only the property write, and any failure of the adapter or
	 * the write propagates.
	 */
	public Object execute(Session nuxeoSession) throws Exception {
		
	    DocumentService documentService = nuxeoSession.getAdapter(DocumentService.class);
	    
	    // Flag the workspace model version as failed migration
	    documentService.setProperty(workspace, "ttc:modelVersion", "err");
		
		return null;
	}


		

	public String getId() {
		
		return null;
	}

	
}
