/* Stand-in for the Nuxeo Platform's schema namespace (host of part 001). */
package org.nuxeo.ecm.core.schema;

public class Namespace {

	public final String prefix;

	public Namespace(String prefix) {
		this.prefix = prefix;
	}
}
