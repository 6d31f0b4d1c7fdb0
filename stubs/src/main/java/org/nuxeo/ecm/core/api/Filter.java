/* Stand-in for the Nuxeo Platform's document filter (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public interface Filter extends Serializable {

	boolean accept(DocumentModel doc);
}
