package de.allezo.model.calculator;

/**
 * Exception which marks that data is invalid of some reason.
 */
public class InvalidDataException extends Exception {

	/**
	 * Quick constructor.
	 * 
	 * @param message
	 *            A message which describes why the data is invalid.
	 */
	public InvalidDataException(String message) {
		// The message is later embedded into an HTML error dialog after the phrase "cannot be used
		// for the calculation because".
		super(message);
	}

}
