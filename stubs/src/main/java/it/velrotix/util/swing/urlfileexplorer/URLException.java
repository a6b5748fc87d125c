package it.velrotix.util.swing.urlfileexplorer;

/** Host stand-in: URLException of the workflow platform, a failed operation of a URL file view: a title and a message. */
public class URLException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String title;

	public URLException(String title, String message)
	{
		super(message);
		this.title = title;
	}

	public URLException(String title, String message, Throwable cause)
	{
		super(message, cause);
		this.title = title;
	}

	/** @return what failed, as an explorer's error dialog titles it */
	public String getTitle()
	{
		return title;
	}
}
