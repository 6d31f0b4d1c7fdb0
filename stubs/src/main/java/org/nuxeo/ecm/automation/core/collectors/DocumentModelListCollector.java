/* Stand-in for the Nuxeo automation host's collector of an operation's results over a list input (host of part 002). */
package org.nuxeo.ecm.automation.core.collectors;

import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

public class DocumentModelListCollector extends DocumentModelListImpl {

	private static final long serialVersionUID = 1L;
}
