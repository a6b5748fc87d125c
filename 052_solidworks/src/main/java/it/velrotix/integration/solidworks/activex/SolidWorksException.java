/*
 * Checked exception that carries only a message, with no cause.
 */
package it.velrotix.integration.solidworks.activex;

public class SolidWorksException extends Exception {

	public SolidWorksException(String message) {
		super(message);
	}

}
