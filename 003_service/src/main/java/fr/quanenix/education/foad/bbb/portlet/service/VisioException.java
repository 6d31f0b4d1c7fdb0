/*
 * Checked exception declared by VisioService.getForm; it adds no fields and only the default
 * constructor.
 */
package fr.quanenix.education.foad.bbb.portlet.service;

public class VisioException extends Exception {

	/**
	 * Serializable Version UID
	 */
	private static final long serialVersionUID = 113662787542139288L;

}
