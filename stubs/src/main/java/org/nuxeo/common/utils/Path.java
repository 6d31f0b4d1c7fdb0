/* Stand-in for the Nuxeo Platform's document path (host of parts 001 and 002). */
package org.nuxeo.common.utils;

public class Path {

	private final String path;

	public Path(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
