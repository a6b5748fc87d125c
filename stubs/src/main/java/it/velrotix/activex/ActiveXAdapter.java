package it.velrotix.activex;

/**
 * Host stand-in: ActiveXAdapter of the workflow platform's COM bridge, the base of a Java wrapper of one COM object,
 * calling its methods and properties by name. Without COM (see ActiveXObjectBuilder) no call reaches an object.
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
		throw new ActiveXException("No COM object to call " + name + " on: " + describe());
	}

	/** Sets a boolean property of the object. */
	protected void putBooleanProperty(String name, boolean value) throws ActiveXException
	{
		throw new ActiveXException("No COM object to set " + name + " on: " + describe());
	}

	/** Releases the object. */
	public void safeRelease()
	{
		dispatch = null;
	}

	private String describe()
	{
		return dispatch == null ? "released" : dispatch.getProgId();
	}
}
