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

	/** Wraps the COM object that a call answered (a variant holding its Dispatch). */
	public ActiveXAdapter(Variant object)
	{
		this((Dispatch) object.getValue());
	}

	/** @return the object's Dispatch (null once released) */
	public Dispatch getDispatch()
	{
		return dispatch;
	}

	/** Makes the wrapper wrap the object the variant holds. */
	public void setVariant(Variant variant)
	{
		this.dispatch = (Dispatch) variant.getValue();
	}

	/** @return a variant holding the value; byRef: the callee may put a value into it */
	protected Variant newVariant(Object value, boolean byRef)
	{
		return new Variant(value);
	}

	/** @return a variant holding the value */
	protected Variant newVariant(Object value)
	{
		return new Variant(value);
	}

	/** @return a one-dimensional array of length elements of the variant type */
	protected SafeArray newSafeArray(short type, int length)
	{
		return ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray(type, length);
	}

	/** @return a sink handing the object's events to the sink object's methods named after them (see DispatchEvents) */
	protected DispatchEvents newDispatchEvents(Object sink) throws ActiveXException
	{
		DispatchEvents events = new DispatchEvents(sink);
		dispatch().advise(events);
		return events;
	}

	/** Sets a whole-number property of the object. */
	protected void putIntProperty(String name, int value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	/** @return the result of the object's method called with the arguments */
	protected Variant callMethod(String name, Object... args) throws ActiveXException
	{
		Object result = dispatch().invoke(name, args);
		return result instanceof Variant ? (Variant) result : new Variant(result);
	}

	/** @return the object's property, read with the arguments (a property get is a call by name) */
	protected Variant getProperty(String name, Object... args) throws ActiveXException
	{
		return callMethod(name, args);
	}

	protected String getStringProperty(String name) throws ActiveXException
	{
		return getProperty(name).getString();
	}

	protected boolean getBooleanProperty(String name) throws ActiveXException
	{
		return getProperty(name).getBoolean();
	}

	protected int getIntProperty(String name) throws ActiveXException
	{
		return getProperty(name).getInt();
	}

	protected double getDoubleProperty(String name) throws ActiveXException
	{
		return getProperty(name).getDouble();
	}

	/** Sets a property of the object to the value (a number, boolean, text or object). */
	protected void putProperty(String name, Object value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	/** @return a variant holding the object, to hand it to a call */
	public Variant getVariant() throws ActiveXException
	{
		return new Variant(dispatch());
	}

	protected void putStringProperty(String name, String value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	protected void putDoubleProperty(String name, double value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	/** Sets a boolean property of the object. */
	protected void putBooleanProperty(String name, boolean value) throws ActiveXException
	{
		dispatch().put(name, value);
	}

	/** @return whether the wrapper holds a COM object */
	public boolean isAttached()
	{
		return dispatch != null;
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
