package it.velrotix.util.props;

import java.util.EventObject;

/** Host stand-in: PropertyEditEvent of the workflow platform: the property (the source) whose value was edited in a table. */
public class PropertyEditEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final transient Property property;

	public PropertyEditEvent(Object source, Property property)
	{
		super(source);
		this.property = property;
	}

	/** @return the edited property, as the editors' listeners read it */
	@Override
	public Property getSource()
	{
		return property;
	}

	public Property getProperty()
	{
		return property;
	}
}
