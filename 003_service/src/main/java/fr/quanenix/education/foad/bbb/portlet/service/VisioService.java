package fr.quanenix.education.foad.bbb.portlet.service;

import fr.quanenix.education.foad.bbb.portlet.form.VisioForm;

import javax.portlet.PortletException;

import org.osivia.portal.api.context.PortalControllerContext;

/**
 * Service building the visio form for the current portal request; callers must handle both the
 * service-specific VisioException and the portlet framework's PortletException.
 */
public interface VisioService {

	/**
	 * Get visio form
	 * 
	 * @param portalControllerContext portal controller context
	 * @return visio form
	 * @throws VisioException
	 * @throws PortletException
	 */
	VisioForm getForm(PortalControllerContext portalControllerContext) throws VisioException, PortletException;

}
