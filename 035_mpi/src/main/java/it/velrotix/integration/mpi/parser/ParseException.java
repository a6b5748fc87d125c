/*
 * Wraps a parsing failure, keeping the cause and reporting the offending line as the message.
 */
package it.velrotix.integration.mpi.parser;

@SuppressWarnings("serial")
public class ParseException extends Exception {
	private String parsedLine;

	public ParseException(Exception e, String parsedLine) {
		super(e);
		this.parsedLine=parsedLine;
	}
	
	@Override
	public String getMessage() {
		return "Parsing failed on line: " + parsedLine;
	}

}
