/*
 * Wraps the underlying failure and replaces its message with one naming the line being processed
 * when parsing failed.
 */
package it.velrotix.integration.ansa.parser;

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
