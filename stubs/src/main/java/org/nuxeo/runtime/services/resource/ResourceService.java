/* Stand-in for the Nuxeo runtime's resource service (host of part 002): named resources contributed by the deployment. */
package org.nuxeo.runtime.services.resource;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceService {

	private final Map<String, URL> resources = new ConcurrentHashMap<String, URL>();

	/** The resource contributed under that name, or null. */
	public URL getResource(String name) {
		return resources.get(name);
	}

	/** Contributes a resource (the deployment's part). */
	public void addResource(String name, URL url) {
		resources.put(name, url);
	}
}
