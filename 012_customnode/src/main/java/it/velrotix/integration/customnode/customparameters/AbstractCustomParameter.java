package it.velrotix.integration.customnode.customparameters;

import it.velrotix.integration.customnode.workflow.swing.CustomParameterConfigView;
import it.velrotix.util.XMLUtils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the <i>Custom Parameter</i> types: holds the name, the label and the value, and reads and
 * writes them as an XML element of the <code>plugin.xml</code>:
 * <pre>
 * &lt;customParameter type="String"&gt;&lt;name&gt;N&lt;/name&gt;&lt;label&gt;L&lt;/label&gt;&lt;value&gt;V&lt;/value&gt;&lt;/customParameter&gt;
 * </pre>
 * The value is kept in its <i>String representation</i>, read back through
 * {@link #setStringValue(String)}; a missing label or value element leaves it unset.
 *
 * @param <V>
 *            The type of value handled by this <i>Custom Parameter</i>
 */
public abstract class AbstractCustomParameter<V extends Serializable> implements CustomParameter<V> {

	public static final String CUSTOM_PARAMETER_TAG = "customParameter";
	public static final String TYPE_ATTR = "type";
	public static final String NAME_TAG = "name";
	public static final String LABEL_TAG = "label";
	public static final String VALUE_TAG = "value";

	protected String name;
	protected V value;
	protected String label;

	/**
	 * Creates an empty <i>Custom Parameter</i> of that name
	 * @param name
	 */
	public AbstractCustomParameter(String name) {
		this.name = name;
	}

	/**
	 * Creates a <i>Custom Parameter</i> from the element that {@link #toXML()} writes
	 * @param customParameterElement
	 */
	public AbstractCustomParameter(Element customParameterElement) {
		this(textOf(customParameterElement, NAME_TAG));
		label = textOf(customParameterElement, LABEL_TAG);
		String stringValue = textOf(customParameterElement, VALUE_TAG);
		if (stringValue != null) {
			setStringValue(stringValue);
		}
	}

	private static String textOf(Element element, String tagName) {
		Element child = XMLUtils.getChildElementByTagName(element, tagName);
		return child == null ? null : child.getTextContent();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return a new element, in a document of its own, with the type, name, label and value
	 */
	public Element toXML() {
		Document document = XMLUtils.safeNewDocument();
		Element element = document.createElement(CUSTOM_PARAMETER_TAG);
		document.appendChild(element);
		element.setAttribute(TYPE_ATTR, getType());
		appendText(element, NAME_TAG, name);
		appendText(element, LABEL_TAG, label);
		appendText(element, VALUE_TAG, getStringValue());
		return element;
	}

	private static void appendText(Element element, String tagName, String text) {
		if (text != null) {
			Element child = element.getOwnerDocument().createElement(tagName);
			child.setTextContent(text);
			element.appendChild(child);
		}
	}

	/**
	 * A parameter without additional configuration shows nothing.
	 */
	public void showConfigView(CustomParameterConfigView view) {
	}
}
