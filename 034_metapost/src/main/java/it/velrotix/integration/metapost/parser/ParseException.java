/*
 * Carries the failure cause and the line being read. getMessage ignores the cause's message and
 * quotes that line instead.
 */
package it.velrotix.integration.metapost.parser;

public class ParseException extends Exception {

	private final String parsedLine;

	public ParseException(Exception e, String parsedLine) {
		super(e);
		this.parsedLine = parsedLine;
	}

	@Override
	public String getMessage() {
		StringBuffer message = new StringBuffer();
		message.append(String.format("Parsing failed at line \"%s\"", parsedLine));
		message.trimToSize();

		return message.toString();
	}
}
