package it.velrotix.integration.customnode.customparameters;

import it.velrotix.integration.customnode.workflow.swing.CustomParameterUI;

import org.w3c.dom.Element;

/**
 * String <i>Custom Parameter</i> implementation.
 * It is able to handle a {@link String} value and to render it in the <i>integration custom node</i> panel. 
 */
public class StringCustomParameter extends AbstractCustomParameter<String> {

	public static final String TYPE = "String";

	/**
	 * Creates an empty <i>String Custom Parameter</i>
	 * @param name
	 */
	public StringCustomParameter(String name) {
		this(name, null);
	}

	/**
	 * Creates a <i>String Custom Parameter</i> using the provided name and {@link String} value
	 * 
	 * @param name
	 * @param value
	 */
	public StringCustomParameter(String name, String value) {
		super(name);
		setValue(value);
	}

	public StringCustomParameter(Element customParameterElement) {
		super(customParameterElement);
	}

	@Override
	public String getStringValue() {
		// A null value reads as "".
		return getValue() != null ? getValue() : "";
	}

	@Override
	public void setStringValue(String stringValue) {
		// Empty text is stored as null, so an empty parameter and an unset one are the same;
		// getStringValue turns both into "".
		if (stringValue != null && stringValue.isEmpty()) { //NOSONAR
			stringValue = null;
		}
		setValue(stringValue);
	}

	@Override
	public void buildView(CustomParameterUI ui) {
		ui.drawStringCustomParameter(getName(), getLabel());
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public StringCustomParameter copy() {
		// The copy shares the String value, which is immutable.
		StringCustomParameter stringCustomParameter = new StringCustomParameter(name, value);
		stringCustomParameter.setLabel(label);
		return stringCustomParameter;
	}

	@Override
	public boolean hasAdditionalConfig() {
		return false;
	}

}
