/*
 * A lazily created single instance that resolves resource keys to URLs or files through the
 * platform ResourceService. getResourceFile builds on getResourceURL. Both return null when the
 * service or the resource is not available, so callers must handle null.
 */
package fr.quanenix.education.acrennes.ged.dafpic.freemarker;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.platform.rendering.api.ResourceLocator;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.services.resource.ResourceService;

public class DafpicResourceLocatorHelper implements ResourceLocator {

    /* Logger */
    private static final Log log = LogFactory.getLog(DafpicResourceLocatorHelper.class);

    private ResourceService service = null;

    private static DafpicResourceLocatorHelper instance;

    private DafpicResourceLocatorHelper() {
        super();
    }

    public static DafpicResourceLocatorHelper instance() {
        // Lazy creation with no locking; the first caller creates the instance.
        if (null == instance) {
            instance = new DafpicResourceLocatorHelper();
        }

        return instance;
    }

    @Override
    public URL getResourceURL(String key) {
        URL url = null;

        ResourceService rs = getService();

        if (null != rs) {

            url = rs.getResource(key);

        }

        return url;
    }

    @Override
    public File getResourceFile(String key) {
        // If no resource is found, url is null and null is returned.
        URL url = getResourceURL(key);
        try {
            // new File(URI) accepts only file: URLs; for any other scheme it throws
            // IllegalArgumentException, which this catch does not handle.
            return null == url ? null : new File(url.toURI());
        } catch (URISyntaxException e) {
            log.error("Failed to get the file from key '" + key + "', error: " + e.getMessage());
        }

        return null;
    }

    private ResourceService getService() {
        if (null == service) {
            try {
                // The service found here is returned without being stored in the field, so each
                // call asks the framework again; a failed lookup is logged and yields null.
                return Framework.getService(ResourceService.class);
            } catch (Exception e) { // Swallow
                log.error("Failed to get the resource service, error: " + e.getMessage());
            }
        }

        return service;
    }
}
