/*
 * Validates two duration inputs of a stage document form and supplies a pass-through converter for
 * hidden inputs, as a Seam component kept in the user's session. The form's input components are
 * stored in the fields through their setters. The two validator methods then read the submitted
 * value straight from the stored duration component, not from their arguments, so that component's
 * setter must have run before validation. A failed check raises a ValidatorException whose message
 * comes from the application's message bundle for the view's locale.
 */
package fr.quanenix.education.acrennes.ged.dafpic.web;

import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.validator.ValidatorException;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.nuxeo.common.utils.i18n.I18NUtils;

@Name("stageDocumentFormBean")
@Scope(ScopeType.SESSION)
@Install(precedence = 31)
public class StageDocumentFormBean {
  /**
   * Component whose submitted value validate_duree checks.
   */
  public UIInput objectTypeInputDuree;
  /**
   * Component whose submitted value validate_dureeEE checks.
   */
  public UIInput objectTypeInputDureeEE;
  public UIInput objectDocumentContactTitleInput;

  public UIInput objectDocumentContactFieldInput;
  public UIInput objectDocumentTrainingTitleInput;
  public UIInput objectDocumentTrainingFieldInput;

  /**
  * @return the objectDocumentContactFieldInput
  */
  public UIInput getObjectDocumentContactFieldInput() {
      return objectDocumentContactFieldInput;
  }

  /**
  * @param objectDocumentContactFieldInput
  *            the objectDocumentContactFieldInput to set
  */
  public void setObjectDocumentContactFieldInput(UIInput objectDocumentContactFieldInput) {
      this.objectDocumentContactFieldInput = objectDocumentContactFieldInput;
  }

  /**
  * @return the objectDocumentTrainingFieldInput
  */
  public UIInput getObjectDocumentTrainingFieldInput() {
      return objectDocumentTrainingFieldInput;
  }

  /**
  * @param objectDocumentTrainingFieldInput
  *            the objectDocumentTrainingFieldInput to set
  */
  public void setObjectDocumentTrainingFieldInput(UIInput objectDocumentTrainingFieldInput) {
      this.objectDocumentTrainingFieldInput = objectDocumentTrainingFieldInput;
  }

  /**
  * @return the objectDocumentTrainingTitleInput
  */
  public UIInput getObjectDocumentTrainingTitleInput() {
      return objectDocumentTrainingTitleInput;
  }

  /**
  * @param objectDocumentTrainingTitleInput
  *            the objectDocumentTrainingTitleInput to set
  */
  public void setObjectDocumentTrainingTitleInput(UIInput objectDocumentTrainingTitleInput) {
      this.objectDocumentTrainingTitleInput = objectDocumentTrainingTitleInput;
  }

  public UIInput getObjectDocumentContactTitleInput() {
      return objectDocumentContactTitleInput;
  }

  public void setObjectDocumentContactTitleInput(UIInput objectDocumentContactTitleInput) {
      this.objectDocumentContactTitleInput = objectDocumentContactTitleInput;
  }


  /**
   * @return the objectTypeInputDuree
   */
  public UIInput getObjectTypeInputDuree() {
      return objectTypeInputDuree;
  }


  /**
   * @param objectTypeInputDuree the objectTypeInputDuree to set
   */
  public void setObjectTypeInputDuree(UIInput objectTypeInputDuree) {
      this.objectTypeInputDuree = objectTypeInputDuree;
  }


  /**
   * @return the objectTypeInputDureeEE
   */
  public UIInput getObjectTypeInputDureeEE() {
      return objectTypeInputDureeEE;
  }


  /**
   * @param objectTypeInputDureeEE the objectTypeInputDureeEE to set
   */
  public void setObjectTypeInputDureeEE(UIInput objectTypeInputDureeEE) {
      this.objectTypeInputDureeEE = objectTypeInputDureeEE;
  }

  /**
   * Validate objectTypeInputDuree.
   * @param context
   * @param component
   * @param obj
   * @throws ValidatorException
   */
  public void validate_duree(FacesContext context, UIComponent component, Object obj)
          throws ValidatorException {
      // The component and obj arguments are ignored: the check runs on the submitted value of
      // objectTypeInputDuree, so that field must already be set when JSF calls this validator.
      checkIsNumber(context, objectTypeInputDuree,
              "acaren.dafpic.error.validation.duree.integer.required");
  }

  /**
   * Validate objectTypeInputDureeEE.
   * @param context
   * @param component
   * @param obj
   * @throws ValidatorException
   */
  public void validate_dureeEE(FacesContext context, UIComponent component, Object obj)
          throws ValidatorException {
      // Same check as validate_duree, run on objectTypeInputDureeEE and reporting its own message
      // key.
      checkIsNumber(context, objectTypeInputDureeEE,
              "acaren.dafpic.error.validation.dureeEE.integer.required");
  }
  
  /**
   * Accepts any text that Integer.parseInt reads, and also null, empty or blank text, so an empty
   * duration is left to other checks. For example "12" and "-3" pass and "  " passes, while "12a",
   * " 12" and "2147483648" (above the int range) fail.
   */
  private void checkIsNumber(FacesContext context, final UIInput component, final String errorMsg) throws ValidatorException {
      FacesMessage message = null;
      final String bundleName = context.getApplication().getMessageBundle();
      final Locale locale = context.getViewRoot().getLocale();
      // Uses the raw submitted string, read before conversion, so the test applies to exactly what
      // the user typed.
      String duree = (String) component.getSubmittedValue();
      try {
          // The parsed result is discarded; only whether parsing succeeds matters.
          Integer.parseInt(duree);
      } catch (NumberFormatException e) {
          // parseInt also throws on null and blank text, so this guard is what lets empty input
          // through without an error.
          if (StringUtils.isNotBlank(duree)) {
              // The message text comes from the bundle key errorMsg with no parameters, in the
              // view's locale.
              message = new FacesMessage(I18NUtils.getMessageString(bundleName,  errorMsg, null, locale));
              message.setSeverity(FacesMessage.SEVERITY_ERROR);
              throw new ValidatorException(message);
          }
      }
  }
  

  /**
  * Hidden input Converter.
  */
  public Converter getHiddenInputConverter() {
      // Returns a fresh converter on each call; as an inner class, each instance keeps a reference
      // to this session bean.
      return new HiddenInputConverter();
  }

  /**
  * Hidden input Converter.
  */
  public class HiddenInputConverter implements Converter {

      /**
       * Hands the submitted string back unchanged, so the model receives the raw text.
       */
      public Object getAsObject(FacesContext context, UIComponent component, String value) {
          return value;
      }

      public String getAsString(FacesContext context, UIComponent component, Object value) {
          // Null stays null; a String is returned as it is, and any other value through its
          // toString.
          if (null == value) {
              return null;
          } else {
              if (value instanceof String) {
                  return (String) value;
              } else {
                  return value.toString();
              }
          }
      }

  }

}
