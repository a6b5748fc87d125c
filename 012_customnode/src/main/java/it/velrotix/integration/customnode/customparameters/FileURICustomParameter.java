package it.velrotix.integration.customnode.customparameters;

import it.velrotix.integration.customnode.workflow.swing.CustomParameterConfigView;
import it.velrotix.integration.customnode.workflow.swing.CustomParameterUI;
import it.velrotix.util.XMLUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <i>Custom Parameter</i> implementation for handling {@link URI} value which
 * represents the path of a file. It is able to render a <i>browse</i> button
 * which should bring up a specific view for file browsing.
 */
public class FileURICustomParameter extends AbstractCustomParameter<URI> {

	public static final String TYPE = "File";

	public static final String MANDATORY_TAG = "mandatory";
	public static final String ACCEPTED_EXTENSIONS_TAG = "acceptedExtensions";
	public static final String EXTENSION_TAG = "extension";

	private boolean mandatory = false;
	private List<String> acceptedExtensions = new ArrayList<String>();

	public FileURICustomParameter(String name) {
		super(name);
	}

	public FileURICustomParameter(Element customParameterElement) {
		super(customParameterElement);
		// Both the mandatory and the acceptedExtensions child elements are expected here; toXML
		// always writes both.
		Element mandatoryTag = XMLUtils.getChildElementByTagName(customParameterElement, MANDATORY_TAG);
		// Any text other than "true" in any case, empty text included, makes the parameter not
		// mandatory.
		mandatory = Boolean.valueOf(mandatoryTag.getTextContent());
		Element acceptedExtensionsTag = XMLUtils.getChildElementByTagName(customParameterElement, ACCEPTED_EXTENSIONS_TAG);
		List<Element> extensionTags = XMLUtils.getChildElementsByTagName(acceptedExtensionsTag, EXTENSION_TAG);
		for(Element extTag : extensionTags) {
			acceptedExtensions.add(extTag.getTextContent());
		}
	}

	@Override
	public void setStringValue(String stringValue) {
		// Null or empty text clears the value. URI.create throws IllegalArgumentException on text
		// that is not a valid URI.
		if (stringValue == null || stringValue.isEmpty()) { // NOSONAR
			setValue(null);
		} else {
			setValue(URI.create(stringValue));
		}
	}

	@Override
	public String getStringValue() {
		// A null value reads as "", which setStringValue turns back into null, so the round trip
		// keeps the value unset.
		return getValue() != null ? getValue().toString() : "";
	}

	@Override
	public void buildView(CustomParameterUI ui) {
		ui.drawFileCustomParameter(getName(), getLabel(), mandatory, acceptedExtensions);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public FileURICustomParameter copy() {
		FileURICustomParameter clone = new FileURICustomParameter(name);
		clone.setValue(value);
		clone.setLabel(label);
		clone.setMandatory(mandatory);
		// The clone gets its own list, so editing its extensions leaves this parameter's list
		// unchanged. The URI value is immutable and can be shared.
		clone.setAcceptedExtensions(new ArrayList<String>(acceptedExtensions)); // NOSONAR - CopyConstructorMisuse
		return clone;
	}

	@Override
	public Element toXML() {
		Element element = super.toXML();
		Document ownerDocument = element.getOwnerDocument();
		Element mandatoryElement = ownerDocument.createElement(MANDATORY_TAG);
		mandatoryElement.setTextContent(Boolean.toString(mandatory));
		element.appendChild(mandatoryElement);
		Element acceptedExtensionsElement = ownerDocument.createElement(ACCEPTED_EXTENSIONS_TAG);
		// The extensions container is appended even when the list is empty, so the XML constructor
		// always finds it.
		element.appendChild(acceptedExtensionsElement);
		for(String extension : acceptedExtensions) {
			Element extensionElement = ownerDocument.createElement(EXTENSION_TAG);
			extensionElement.setTextContent(extension);
			acceptedExtensionsElement.appendChild(extensionElement);
		}
		return element;
	}

	@Override
	public boolean hasAdditionalConfig() {
		return true;
	}

	/**
	 * Sets if this {@link FileURICustomParameter} is <i>mandatory</i>, which
	 * means that the underlying value can't be <code>null</code>
	 * @param mandatory
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Tells if this {@link FileURICustomParameter} is <i>mandatory</i> or not
	 * @return <ul>
	 * <li><code>true</code> if <i>mandatory</i></li>
	 * <li><code>false</code> otherwise</li>
	 * </ul>
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Sets the list of all the accepted extensions for the file which will be
	 * browsed for this {@link FileURICustomParameter}.<br>
	 * For example, if the allowed types are text or html files, it should be
	 * specified all the associated extensions, eg.: <i>.txt, .html</i><br>
	 * Note that it should be taken care of if the extensions should be case sensitive
	 * @param acceptedExtensions
	 */
	public void setAcceptedExtensions(List<String> acceptedExtensions) {
		// The given list is kept as is, not copied; later changes made by the caller show up here,
		// and getAcceptedExtensions returns this same list.
		this.acceptedExtensions = acceptedExtensions;
	}

	/**
	 * Returns the list of all the accepted extensions for the file which will
	 * be browsed for this {@link FileURICustomParameter}.<br>
	 * @return The list of extensions which are accepted
	 */
	public List<String> getAcceptedExtensions() {
		return acceptedExtensions;
	}

	@Override
	public void showConfigView(CustomParameterConfigView view) {
		view.showURIConfigEditor(this);
	}
}
