/*
 * Wraps a parse failure as its cause; its message reports only the line being read when the
 * failure occurred.
 */
package it.velrotix.integration.cst.parser;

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
