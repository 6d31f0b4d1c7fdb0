package fr.quanenix.education.acrennes.ged.dafpic.actions;

/**
 * Defines a dedicated structure for DAFPIC documents actions.
 */
public interface DafpicDocumentActions {

	/**
	 * Checks if a document contains DAFPIC contents.
	 * 
	 * @return true if the document contains DAFPIC contents.
	 */
	public boolean hasDafpicContent();
}
