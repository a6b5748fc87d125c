/*
 * Exception that wraps a parse failure, and whose message names the failing line instead of the
 * cause's text.
 */
package it.velrotix.integration.adamsview.parser;

public class ParseException extends Exception {
	private final String parsedLine;

	public ParseException(Exception e, String parsedLine) {
		super(e);
		this.parsedLine = parsedLine;
	}
	
	@Override
	public String getMessage() {
		return "Parsing failed on line: " + parsedLine;
	}

}
