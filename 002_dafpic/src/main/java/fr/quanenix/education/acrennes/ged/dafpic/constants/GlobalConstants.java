package fr.quanenix.education.acrennes.ged.dafpic.constants;

/**
 * Constants shared by the DAFPIC beans.
 */
public final class GlobalConstants {

	/** The value of a directory selection where nothing is selected. */
	public static final String[] CST_DEFAULT_EMPTY_DIRECTORY = new String[] {};

	/**
	 * Holds only static constants, so the private constructor keeps it from being instantiated.
	 */
	private GlobalConstants() {
	}
}
