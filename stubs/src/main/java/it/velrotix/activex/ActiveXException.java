package it.velrotix.activex;

/** Host stand-in: ActiveXException of the workflow platform's COM bridge, a failed COM call (unchecked: callers need not declare it). */
public class ActiveXException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ActiveXException(String message)
	{
		super(message);
	}
}
