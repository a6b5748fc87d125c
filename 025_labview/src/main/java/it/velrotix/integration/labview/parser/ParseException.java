/*
 * Checked exception carrying only a message, raised by the parser.
 */
package it.velrotix.integration.labview.parser;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

}
