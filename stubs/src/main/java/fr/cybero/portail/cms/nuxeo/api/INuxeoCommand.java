/* Stand-in for the portal's contract of a command run on the Nuxeo server (part 004). */
package fr.cybero.portail.cms.nuxeo.api;

import org.nuxeo.ecm.automation.client.Session;

public interface INuxeoCommand {

	Object execute(Session nuxeoSession) throws Exception;

	String getId();
}
