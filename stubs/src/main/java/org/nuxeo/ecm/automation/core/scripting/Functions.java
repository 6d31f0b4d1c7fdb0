/* Stand-in for the Nuxeo automation scripting functions holder (host of part 002): the instance bound as Fn. */
package org.nuxeo.ecm.automation.core.scripting;

import org.nuxeo.ecm.automation.features.PlatformFunctions;

public final class Functions {

	private static volatile Object instance = new PlatformFunctions();

	private Functions() {
	}

	public static Object getInstance() {
		return instance;
	}

	public static void setInstance(Object fn) {
		instance = fn;
	}
}
