package it.velrotix.activex;

/**
 * Host stand-in: ActiveXAdapter of the workflow platform's COM bridge, the base of a Java wrapper of one COM object,
 * calling its methods and properties by name on the object's Dispatch.
 */
public class ActiveXAdapter
{
	private Dispatch dispatch;

	public ActiveXAdapter(Dispatch dispatch)
	{
		this.dispatch = dispatch;
	}

	/** @return the result of the object's method called with the arguments */
	protected Variant callMethod(String name, Object... args) throws ActiveXException
	{
		return new Variant(dispatch().invoke(name, args));
	}

	/** Sets a boolean property of the object. */
	protected void putBooleanProperty(String name, boolean value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	/** Releases the object. */
	public void safeRelease()
	{
		if (dispatch != null)
			dispatch.release();
		dispatch = null;
	}

	private Dispatch dispatch() throws ActiveXException
	{
		if (dispatch == null)
			throw new ActiveXException("The COM object was released");
		return dispatch;
	}
}
