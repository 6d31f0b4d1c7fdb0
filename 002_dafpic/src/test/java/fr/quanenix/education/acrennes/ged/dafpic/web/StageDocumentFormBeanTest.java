/*
 * Checks the Stage form bean's two duration validators and its hidden-input converter against a
 * deep-stubbed FacesContext. The context is stubbed to return the messages bundle and the French
 * locale, so a refusal's summary can be compared with that bundle's text for the key. The
 * validators receive null for the component and the value, so they must read the submitted value
 * of the UIInput set through the bean's setters.
 */
package fr.quanenix.education.acrennes.ged.dafpic.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.validator.ValidatorException;

import org.junit.Test;

/**
 * The Stage form checks with the JSF host's part: the application's message bundle, the view's
 * locale and the bound inputs.
 */
public class StageDocumentFormBeanTest {

	private static final String DUREE_KEY = "acaren.dafpic.error.validation.duree.integer.required";

	private static final String DUREE_EE_KEY = "acaren.dafpic.error.validation.dureeEE.integer.required";

	private final StageDocumentFormBean bean = new StageDocumentFormBean();

	/**
	 * RETURNS_DEEP_STUBS lets chained calls such as getApplication().getMessageBundle() be stubbed
	 * in a single when(...).
	 */
	private final FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);

	private static UIInput input(String submitted) {
		UIInput input = new UIInput();
		input.setSubmittedValue(submitted);
		return input;
	}

	/**
	 * Passes only when the validation throws and the message summary equals the French text of the
	 * key, so a wrong key or a wrong bundle also fails.
	 */
	private static void assertRefused(Runnable validation, String key) {
		try {
			validation.run();
			fail("ValidatorException expected");
		} catch (ValidatorException e) {
			assertEquals(ResourceBundle.getBundle("messages", Locale.FRANCE).getString(key), e.getFacesMessage().getSummary());
		}
	}

	@Test
	public void durationsMustBeWholeNumbers() {
		when(context.getApplication().getMessageBundle()).thenReturn("messages");
		when(context.getViewRoot().getLocale()).thenReturn(Locale.FRANCE);

		// A whole number, a blank and a null submission must all pass both validators without
		// throwing.
		for (String accepted : new String[] { "12", " ", null }) {
			bean.setObjectTypeInputDuree(input(accepted));
			bean.setObjectTypeInputDureeEE(input(accepted));
			bean.validate_duree(context, null, null);
			bean.validate_dureeEE(context, null, null);
		}
		// A decimal and a number followed by a unit are refused, each validator with its own
		// message key.
		bean.setObjectTypeInputDuree(input("1.5"));
		bean.setObjectTypeInputDureeEE(input("2 h"));
		assertRefused(() -> bean.validate_duree(context, null, null), DUREE_KEY);
		assertRefused(() -> bean.validate_dureeEE(context, null, null), DUREE_EE_KEY);
	}

	@Test
	public void hiddenInputConverterPassesStringsThrough() {
		Converter converter = bean.getHiddenInputConverter();
		assertEquals("a;b", converter.getAsObject(context, null, "a;b"));
		assertEquals("a;b", converter.getAsString(context, null, "a;b"));
		// Values that are not strings come back in their string form, and null stays null.
		assertEquals("42", converter.getAsString(context, null, 42));
		assertNull(converter.getAsString(context, null, null));
	}
}
