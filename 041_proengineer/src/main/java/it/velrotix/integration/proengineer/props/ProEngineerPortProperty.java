/*
 * Typed property contract whose value is read and written as a ProEngineerPort.
 */
package it.velrotix.integration.proengineer.props;

import it.velrotix.util.props.Property;

public interface ProEngineerPortProperty extends Property {

	
	ProEngineerPort getValue();

	
	void setValue(ProEngineerPort value);

}
