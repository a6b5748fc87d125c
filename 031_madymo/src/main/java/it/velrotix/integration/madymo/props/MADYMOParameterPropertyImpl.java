package it.velrotix.integration.madymo.props;

import it.velrotix.util.props.AbstractProperty;
import it.velrotix.util.props.DefaultStorage;
import it.velrotix.util.props.GetSetStorage;
import it.velrotix.util.props.Storage;

import javax.swing.table.TableCellRenderer;

import nanoxml.XMLElement;

/**
 * Property whose value is a MADYMOPort. Its text form is the port's XML element string, and an
 * empty string stands for no port.
 */
public class MADYMOParameterPropertyImpl extends AbstractProperty implements MADYMOParameterProperty {

	// default cell renderer
	private static final TableCellRenderer DEFAULT_RENDERER =
			new MADYMOParameterRenderer();

	// imported parameter value
	private MADYMOPort value;

	/**
	 * Default MADYMOParameterProperty constructor.
	 * 
	 * @param id
	 *            the MADYMO parameter property id
	 * @param storage
	 *            the storage for this property
	 * @param name
	 *            the MADYMO parameter property name
	 */
	public MADYMOParameterPropertyImpl(String id, Storage storage, String name) {
		super(id, storage, name);
		load(false);
		setRenderer(DEFAULT_RENDERER);
	}

	/**
	 * MADYMO parameter property constructor.
	 * 
	 * @param id
	 *            the MADYMO parameter property id
	 * @param target
	 *            target object
	 * @param propertyName
	 *            name of the property to display
	 * @param propertyLabel
	 *            label of the property to display
	 */
	public MADYMOParameterPropertyImpl(String id, Object target, String propertyName,
			String propertyLabel) {
		this(id, new GetSetStorage(target, propertyName, String.class), propertyLabel);
	}

	/**
	 * MADYMO parameter property constructor with volatile storage.
	 * 
	 * @param id
	 *            the MADYMO parameter property id
	 * @param label
	 *            the MADYMO parameter property label
	 */
	public MADYMOParameterPropertyImpl(String id, String label) {
		// The cast selects the Storage constructor; a bare null would match both this one and the
		// (String, String, String) one.
		this(id, (Storage) null, label);
	}

	/**
	 * MADYMO parameter property secondary constructor with default
	 * implementation.
	 * 
	 * @param id
	 *            the MADYMO parameter property id
	 * @param defaultValue
	 *            the default value for this property.
	 * @param label
	 *            the MADYMO parameter property label
	 */
	public MADYMOParameterPropertyImpl(String id, String defaultValue, String label) {
		this(id, new DefaultStorage(defaultValue), label);
	}

	/**
	 * Getter for the MADYMO imported parameter.
	 * 
	 * @return the MADYMO parameter
	 */
	public MADYMOPort getValue() {
		return (MADYMOPort) getValueAsObject();
	}

	/**
	 * Setter for the MADYMO imported parameter.
	 * 
	 * @param value
	 *            the MADYMO parameter to set
	 */
	public void setValue(MADYMOPort value) {
		setValueAsObject(value);
	}

	/**
	 * Getter for the MADYMO parameter object.
	 */
	public Object getValueAsObject() {
		return value;
	}

	/**
	 * Getter for the XML representation of the MADYMO parameter object.
	 */
	public String getValueAsText() {
		// A null port becomes "", which innerSetValueAsText and isLegalText both read back as no
		// port, so null survives a text round trip.
		if (value == null) {
			return "";
		} else {
			XMLElement xml = value.toXMLElement();
			return xml.toString();
		}
	}

	/**
	 * Internal setter for the MADYMO parameter object.
	 * 
	 * @param object
	 *            the MADYMO parameter object to set or <code>null</code>
	 */
	protected void innerSetValueAsObject(Object object) {
		value = (MADYMOPort) object;
	}

	/**
	 * Internal setter for the MADYMO parameter object.
	 * 
	 * @param valueAsText
	 *            the XML representation of a MADYMO parameter object to set or
	 *            <code>null</code>
	 */
	protected void innerSetValueAsText(String valueAsText) {

		MADYMOPort newValue = null;
		// Null, empty or whitespace-only text leaves the value null.
		if (valueAsText != null && valueAsText.trim().length() > 0) {
			// Create the XML tree
			XMLElement xmlValues = new XMLElement();
			xmlValues.parseString(valueAsText);

			// If building the port throws, for example on a missing xpath attribute, the value
			// becomes null rather than keeping the previous port.
			try {
				if (getValue() != null) {
					newValue = new MADYMOPort(xmlValues);
				} else {
					newValue = new MADYMOPort(xmlValues);
				}
			} catch (Exception exc) {
				// The input text is incorrect, the value is cleared
			}

		}
		value = newValue;
	}

	/**
	 * Allow to check illegal data objects.
	 * 
	 * @param object
	 *            the data object to check
	 * 
	 * @return <code>true</code> if the data object is allowed by this property
	 */
	public boolean isLegalObject(Object object) {
		// Allows all objects
		return true;
	}

	/**
	 * Empty or null text is legal and means no port. Otherwise the root element must be PORT and
	 * carry the xpath attribute that the MADYMOPort XML constructor requires.
	 */
	public boolean isLegalText(String valueAsText) {

		boolean isLegal = false;

		if (valueAsText != null && valueAsText.trim().length() > 0) {
			// Create the XML tree
			XMLElement xmlValues = new XMLElement();
			try {
				xmlValues.parseString(valueAsText);

				isLegal = xmlValues.getName().equals("PORT")
						&& xmlValues.getStringAttribute(MADYMOPort.XPATH_ATTR) != null;
			} catch (Exception exc) {
				// Text that is not well-formed XML is not legal
				isLegal = false;
			}
		} else {
			isLegal = true;
		}
		return isLegal;
	}

	public TableCellRenderer getDefaultRenderer() {
		return DEFAULT_RENDERER;
	}
}
