/*
 * Stand-in for the Nuxeo automation host (host of part 002): it creates the operation registered
 * under the id, fills its @Context fields (context, session, deployed services) and its @Param
 * fields, then calls the @OperationMethod that takes the context's input.
 */
package org.nuxeo.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.runtime.api.Framework;

public class AutomationService {

	private final Map<String, Class<?>> operations = new ConcurrentHashMap<String, Class<?>>();

	public void putOperation(Class<?> type) {
		operations.put(type.getAnnotation(Operation.class).id(), type);
	}

	public Object run(OperationContext ctx, String operationId, Map<String, ?> params) throws Exception {
		Class<?> type = operations.get(operationId);
		if (type == null) {
			throw new InvalidChainException("No operation " + operationId, null);
		}
		Object operation = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Context.class)) {
				field.set(operation, contextValue(ctx, field.getType()));
			} else if (field.isAnnotationPresent(Param.class) && params.containsKey(field.getAnnotation(Param.class).name())) {
				field.set(operation, params.get(field.getAnnotation(Param.class).name()));
			}
		}
		for (Method method : type.getMethods()) {
			// The first method whose parameter type accepts the input runs as is; collectors and
			// input type adapters are not applied here.
			if (method.isAnnotationPresent(OperationMethod.class) && method.getParameterTypes()[0].isInstance(ctx.getInput())) {
				try {
					Object result = method.invoke(operation, ctx.getInput());
					ctx.setInput(result);
					return result;
				} catch (InvocationTargetException e) {
					throw new OperationException("Failed to run " + operationId, e.getCause());
				}
			}
		}
		throw new OperationException("No method of " + operationId + " takes the input " + ctx.getInput(), null);
	}

	private Object contextValue(OperationContext ctx, Class<?> type) {
		if (type == OperationContext.class) {
			return ctx;
		}
		if (type == CoreSession.class) {
			return ctx.getCoreSession();
		}
		return type == AutomationService.class ? this : Framework.getService(type);
	}
}
