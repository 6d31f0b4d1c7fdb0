package fr.quanenix.education.foad.bbb.portlet.form;

/**
 * Visio form returned by the visio service.
 */
public class VisioForm {

}
