/*
 * Property whose value is read and written as a String, with its value class exposed.
 */
package it.velrotix.integration.labview.props;

import it.velrotix.util.props.Property;

public interface VIProperty extends Property {
	public String getValue();
	public void setValue(String newValue);
	public Class<?> getValueClass();
}
