package it.velrotix.integration.madymo.props;

import it.velrotix.util.props.Property;

/**
 * MADYMO imported parameter property.
 */
public interface MADYMOParameterProperty extends Property {

	/**
	 * Getter for the MADYMO imported parameter.
	 * 
	 * @return the MADYMO parameter
	 */
	MADYMOPort getValue();

	/**
	 * Setter for the MADYMO parameter property value.
	 * 
	 * @param value
	 *            the MADYMO parameter to set
	 */
	void setValue(MADYMOPort value);
}
