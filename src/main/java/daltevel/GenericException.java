/*
 * Checked exception created with no message or cause.
 */
package daltevel;

/**
 * Excepción genérica.
 * 
 */
public class GenericException extends Exception {

	/**
	 * Constructor
	 */
	public GenericException() {
		super();
	}

}
