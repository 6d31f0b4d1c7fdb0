package fr.quanenix.education.foad.bbb.portlet.example;

import fr.quanenix.education.foad.bbb.portlet.form.VisioForm;
import fr.quanenix.education.foad.bbb.portlet.service.VisioException;
import fr.quanenix.education.foad.bbb.portlet.service.VisioService;

import org.osivia.portal.api.context.PortalControllerContext;

/**
 * Example of two callers' implementations of the visio service contract: one answers the form,
 * one fails with a VisioException.
 */
public class VisioExample {

	public static void main(String[] args) throws Exception {
		PortalControllerContext portalControllerContext = new PortalControllerContext();

		// VisioService has a single abstract method, so a lambda is enough to implement it.
		VisioService answering = context -> new VisioForm();
		System.out.println("getForm answered: " + answering.getForm(portalControllerContext).getClass().getSimpleName());

		VisioService failing = context -> {
			throw new VisioException();
		};
		// The failure is caught here, so main prints a line instead of ending with a stack trace.
		try {
			failing.getForm(portalControllerContext);
		} catch (VisioException e) {
			System.out.println("getForm failed with " + e.getClass().getSimpleName());
		}
	}
}
