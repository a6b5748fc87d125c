package nanoxml;

/** Host stand-in: NanoXML's XMLParseException, thrown for malformed XML or an attribute of the wrong kind. */
public class XMLParseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is wrong
	 */
	public XMLParseException(String message)
	{
		super(message);
	}
}
