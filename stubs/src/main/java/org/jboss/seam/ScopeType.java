/* Stand-in for the JBoss Seam 2 context scopes (host of part 002's beans). */
package org.jboss.seam;

public enum ScopeType {
	/**
	 * Seam 2 also has scopes such as PAGE and APPLICATION.
	 */
	EVENT, CONVERSATION, SESSION
}
