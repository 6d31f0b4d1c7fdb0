/* Stand-in for the Nuxeo runtime's service lookup (host of parts 001 and 002): services are registered by the deployment. */
package org.nuxeo.runtime.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Framework {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

	private Framework() {
	}

	/** The deployed service of that type, or null. */
	public static <T> T getService(Class<T> serviceClass) {
		return serviceClass.cast(SERVICES.get(serviceClass));
	}

	/** Deploys a service (the host's part); null undeploys it. */
	public static <T> void registerService(Class<T> serviceClass, T service) {
		if (service == null) {
			SERVICES.remove(serviceClass);
		} else {
			SERVICES.put(serviceClass, service);
		}
	}
}
