package it.velrotix.activex;

/** Host stand-in: ActiveXException of the workflow platform's COM bridge, a failed COM call. */
public class ActiveXException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ActiveXException(String message)
	{
		super(message);
	}
}
