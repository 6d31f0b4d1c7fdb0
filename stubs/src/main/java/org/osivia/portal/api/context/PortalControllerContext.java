/* Stand-in for the portal's controller context (part 003): only its type is used. */
package org.osivia.portal.api.context;

public class PortalControllerContext {
}
