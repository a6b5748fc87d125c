package it.velrotix.integration.customnode.customparameters;

import it.velrotix.integration.customnode.workflow.swing.CustomParameterUI;

import org.w3c.dom.Element;

/**
 * Boolean <i>Custom Parameter</i> implementation. It is able to handle a
 * <code>Boolean</code> value and to render a <i>checkbox</i> in the
 * <i>integration custom node</i> panel.
 */
public class BooleanCustomParameter extends AbstractCustomParameter<Boolean> {

	public static final String TYPE = "Boolean";

	/**
	 * Creates an empty <i>Boolean Custom Parameter</i>
	 * @param name
	 */
	public BooleanCustomParameter(String name) {
		this(name, null);
	}

	/**
	 * Creates a <i>Boolean Custom Parameter</i> using the provided name and
	 * <code>Boolean</code> value.
	 * @param name
	 * @param value
	 */
	public BooleanCustomParameter(String name, Boolean value) {
		super(name);
		setValue(value);
	}

	public BooleanCustomParameter(Element customParameterElement) {
		super(customParameterElement);
	}

	@Override
	public String getStringValue() {
		// A null value reads as "false", so an unset parameter and a false one give the same
		// string.
		return getValue() != null ? getValue().toString() : Boolean.FALSE.toString();
	}

	@Override
	public void setStringValue(String stringValue) {
		// Boolean.parseBoolean yields true only for "true" in any case; null, empty or other text
		// becomes false, so this path never stores null.
		setValue(Boolean.parseBoolean(stringValue));
	}

	@Override
	public void buildView(CustomParameterUI ui) {
		ui.drawBooleanCustomParameter(getName(), getLabel());
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public BooleanCustomParameter copy() {
		// The copy shares the Boolean value, which is immutable.
		BooleanCustomParameter booleanCustomParameter = new BooleanCustomParameter(name, value);
		booleanCustomParameter.setLabel(label);
		return booleanCustomParameter;
	}

	@Override
	public boolean hasAdditionalConfig() {
		return false;
	}
}
