package it.velrotix.integration.customnode.customparameters;

import it.velrotix.integration.customnode.workflow.swing.CustomParameterConfigView;
import it.velrotix.integration.customnode.workflow.swing.CustomParameterUI;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This interface represents the basic set of operation needed to handle a<i>Custom Parameter</i><br>
 * A <i>Custom Parameter</i> has a <i>name</i> which has to be a valid name.<br>
 * The <i>Custom Parameter</i> is also able to render itself in a view using the
 * method {@link #buildView(CustomParameterUI)}<br>
 * A <i>Custom Parameter</i> is a container for a {@link Serializable} value
 * which can be set and read using the methods {@link #setValue(Object)} and
 * {@link #getValue()}.<br>
 * If the <i>Custom Parameter</i> handles a particular {@link Object} type it
 * will be able to convert the value to/from its {@link String} representation
 * using the methods {@link #getStringValue()} and
 * {@link #setStringValue(String)}<br>
 * It defines the two <b>final</b> fields, {@link #VALID_NAME_REGEX} and
 * {@link #DEFAULT_NAME_PREFIX}, which represents the regular expression to be
 * used to validate a <i>Custom Parameter</i> name and the default prefix to be
 * used for naming.
 *
 * @param <V>
 *            The type of value handled by this <i>Custom Parameter</i>
 */
public interface CustomParameter<V extends Serializable> extends Serializable {

	/**
	 * A valid name must start with a character from a to z (upper case or lower
	 * case), then letters (upper case or lower case), numbers and underscores
	 * are allowed
	 */
	public static final String VALID_NAME_REGEX = "^[a-zA-Z][a-zA-Z0-9_]*";

	/**
	 * The default prefix for a generic {@link CustomParameter}
	 */
	public static final String DEFAULT_NAME_PREFIX = "CUSTOM_PARAMETER";

	/**
	 * Sets the <i>name</i> of this <i>Custom Parameter</i>
	 * 
	 * @param name The name of this <i>Custom Parameter</i>
	 */
	void setName(String name);

	/**
	 * 
	 * @return The <i>name</i> of this <i>Custom Parameter</i>
	 */
	String getName();

	/**
	 * Sets the value of this <i>Custom Parameter</i> using its <i>String
	 * representation</i>
	 * 
	 * @param stringValue The <i>String representation</i> of this <i>Custom Parameter</i> value
	 */
	void setStringValue(String stringValue);

	/**
	 * 
	 * @return The value of this <i>Custom Parameter</i> using its <i>String
	 *         representation</i>
	 */
	String getStringValue();

	/**
	 * Sets the value of this <i>Custom Parameter</i> using its {@link Object}
	 * representation
	 * 
	 * @param value The {@link Object} representation of this <i>Custom Parameter</i> value
	 * 
	 */
	void setValue(V value);

	/**
	 * 
	 * @return The value of this <i>Custom Parameter</i> using its {@link Object} representation
	 */
	V getValue();
	
	/**
	 * Sets the <i>label</i> for this <i>Custom Parameter</i>
	 * 
	 * @param label The label for this <i>Custom Parameter</i>
	 */
	void setLabel(String label);
	
	/**
	 * 
	 * @return The <i>label</i> for this <i>Custom Parameter</i>
	 */
	String getLabel();

	/**
	 * This method is needed as an <i>helper method</i> to create the view to
	 * handle the graphical representation of this <i>Custom Parameter</i> using
	 * the provided {@link CustomParameterUI} instance.
	 * 
	 * @param ui
	 */
	void buildView(CustomParameterUI ui);

	/**
	 * 
	 * @return The type of this <i>Custom Parameter</i>
	 */
	String getType();

	/**
	 * 
	 * @return A clone of this <i>Custom Parameter</i>
	 */
	CustomParameter copy();

	/**
	 * Creates the XML representation for this <i>Custom Parameter</i>
	 * 
	 * @return An {@link Element} representing this <i>Custom Parameter</i>
	 *         serialized as an XML element
	 */
	Element toXML();

	/**
	 * Defines whether this <i>Custom Parameter</i> has additional configurations
	 * @return <code>true</code> if this <i>Custom Parameter</i> can be configured otherwise
	 * returns <code>false</code>
	 */
	boolean hasAdditionalConfig();
	
	/**
	 * Shows the editor for the additional configuration of this <i>Custom Parameter</i>
	 * in the provided view
	 * 
	 * @param view
	 */
	void showConfigView(CustomParameterConfigView view);

}
