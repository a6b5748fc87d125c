/*
 * Property whose value is an XML element, read and replaced whole.
 */
package it.velrotix.integration.schedulingprj.props;

import it.velrotix.util.props.Property;

import nanoxml.XMLElement;

public interface SchedulerProperty extends Property {

	XMLElement getValue();

	void setValue(XMLElement value);
	
}
