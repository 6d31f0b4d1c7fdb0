/* Stand-in for the Nuxeo Platform's document reference (host of parts 001 and 002). */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public interface DocumentRef extends Serializable {
}
