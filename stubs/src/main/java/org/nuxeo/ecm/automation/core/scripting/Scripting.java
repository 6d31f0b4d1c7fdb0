/* Stand-in for the Nuxeo automation scripting bindings (host of part 002). */
package org.nuxeo.ecm.automation.core.scripting;

import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.automation.OperationContext;

public final class Scripting {

	private Scripting() {
	}

	/** The context's variables, with the context, its session, its input and the functions (Fn). */
	public static Map<String, Object> initBindings(OperationContext ctx) {
		Map<String, Object> bindings = new HashMap<String, Object>(ctx);
		bindings.put("Context", ctx);
		bindings.put("Session", ctx.getCoreSession());
		bindings.put("This", ctx.getInput());
		bindings.put("Fn", Functions.getInstance());
		return bindings;
	}
}
