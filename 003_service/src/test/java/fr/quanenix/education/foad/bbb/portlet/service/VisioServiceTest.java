/*
 * Checks the VisioService contract with two lambda implementations. The first returns a new
 * VisioForm, which must be non-null. The second throws the checked VisioException, which must
 * reach the caller.
 */
package fr.quanenix.education.foad.bbb.portlet.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import fr.quanenix.education.foad.bbb.portlet.form.VisioForm;

import org.junit.Test;
import org.osivia.portal.api.context.PortalControllerContext;

public class VisioServiceTest {

	@Test
	public void aCallersImplementationAnswersTheFormOrFails() throws Exception {
		VisioService answering = context -> new VisioForm();
		assertNotNull(answering.getForm(new PortalControllerContext()));

		VisioService failing = context -> {
			throw new VisioException();
		};
		try {
			failing.getForm(new PortalControllerContext());
			fail("VisioException expected");
		} catch (VisioException expected) {
			// the contract's checked failure reaches the caller
		}
	}
}
