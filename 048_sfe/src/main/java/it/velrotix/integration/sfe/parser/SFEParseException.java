/*
 * Wraps any failure while reading or rewriting a variables file together with the last line read,
 * and getMessage reports that line instead of the cause's message.
 */
package it.velrotix.integration.sfe.parser;

public class SFEParseException extends Exception
{
    private String parsedLine;

    public SFEParseException(Exception e, String parsedLine)
    {
        super(e);
        this.parsedLine = parsedLine;
    }
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        return "Parsing failed on line: " + parsedLine;
    }
}
