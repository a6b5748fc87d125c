package nxopen;

/** Stand-in for NX Open's NXException: an error reported by the stand-in NX session. */
public class NXException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NXException(String message)
	{
		super(message);
	}
}
