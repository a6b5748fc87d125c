package it.velrotix.util.props;

import java.util.EventListener;

/** Host stand-in: PropertyEditListener of the workflow platform, told of each property value edited in a table. */
public interface PropertyEditListener extends EventListener
{
	void propertyEdit(PropertyEditEvent evt);
}
