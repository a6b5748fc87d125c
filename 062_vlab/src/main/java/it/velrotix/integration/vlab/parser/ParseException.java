/*
 * Wraps a parse failure; getMessage reports the offending line, and the cause stays available
 * through getCause.
 */
package it.velrotix.integration.vlab.parser;

public class ParseException extends Exception {
	private String parsedLine;
	
	public ParseException(Exception e, String parsedLine) {
		super(e);
		this.parsedLine = parsedLine;
	}
	
	public String getMessage() {
		return "Parsing failed on line: " + parsedLine;
	}
}
