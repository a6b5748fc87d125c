package it.velrotix.activex;

/**
 * Host stand-in: Dispatch of the workflow platform's COM bridge, a reference to a COM object, named by its ProgID.
 * A stand-in COM application extends it: it answers the methods and properties called by name (COM names ignore
 * case); this base answers none.
 */
public class Dispatch
{
	private final String progId;

	public Dispatch(String progId)
	{
		this.progId = progId;
	}

	public String getProgId()
	{
		return progId;
	}

	/** @return the result of the object's method name called with the arguments (null for none) */
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		throw new ActiveXException(progId + " has no method " + name);
	}

	/** Sets the object's property name. */
	public void put(String name, Object value) throws ActiveXException
	{
		throw new ActiveXException(progId + " has no property " + name);
	}

	/** @return the object's property name as text (null for none) */
	public String getStringProperty(String name) throws ActiveXException
	{
		Object value = invoke(name, new Object[0]);
		return value == null ? null : value.toString();
	}

	/** Lets the object go (as release). */
	public void safeRelease()
	{
		release();
	}

	/** Lets the object go. */
	public void release()
	{
	}

	/** @return whether the reference holds an object (a Dispatch made by a server always does) */
	public boolean isAttached()
	{
		return true;
	}

	/** Connects a sink to the object's events; the object fires them through it (this base fires none). */
	public void advise(DispatchEvents events) throws ActiveXException
	{
	}
}
