/*
 * Checked exception that keeps the cause and reports the text of the line being parsed when
 * parsing stopped.
 */
package it.velrotix.integration.gtsuite.parser;

public class ParseException extends Exception {

	private String parsedLine;

	public ParseException(Exception e, String parsedLine) {
		super(e);
		this.parsedLine = parsedLine;
		
	}

	public String getMessage() {
		return "Parsing failed on line: "+parsedLine;
	}
	
	
}
