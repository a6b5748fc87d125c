package it.velrotix.activex;

/** Host stand-in: DispatchEvents of the workflow platform's COM bridge, a sink that receives a COM object's events by name. */
public class DispatchEvents
{
	private final Object sink;

	/** @param sink the object whose public methods, named after the events, take them (a Variant[] each) */
	public DispatchEvents(Object sink)
	{
		this.sink = sink;
	}

	/** Hands the event to the sink's method of that name, if it has one. */
	public void fire(String event, Variant... args) throws ReflectiveOperationException
	{
		try
		{
			sink.getClass().getMethod(event, Variant[].class).invoke(sink, (Object) args);
		}
		catch (NoSuchMethodException notListened)
		{
			// the sink does not listen to that event
		}
	}

	/** Stops the events. */
	public void safeRelease()
	{
	}
}
