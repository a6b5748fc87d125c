package it.velrotix.util.props;

import java.util.EventObject;

/** Host stand-in: PropertyEditEvent of the workflow platform: a property's value was edited in a table (the source). */
public class PropertyEditEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final transient Property property;

	public PropertyEditEvent(Object source, Property property)
	{
		super(source);
		this.property = property;
	}

	public Property getProperty()
	{
		return property;
	}
}
