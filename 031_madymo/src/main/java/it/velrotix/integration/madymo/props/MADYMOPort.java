package it.velrotix.integration.madymo.props;

import it.velrotix.workflow.NamePort;

import nanoxml.XMLElement;

/**
 * Model class for the MADYMO parameters.
 */
public class MADYMOPort extends NamePort {

	public static final String PARAMETER_NAME_ATTR = "paramname";
	public static final String FULL_NAME_ATTR = "fullname";
	public static final String PARAMETER_TYPE_ATTR = "paramtype";
	/**
	 * Attribute names written by toXMLElement and read back by the XML constructor; renaming one
	 * stops saved ports from loading that field.
	 */
	public static final String XPATH_ATTR = "xpath";

	private String parameterName;
	private String fullName;
	private final String xPath;
	private String paramType;

	/**
	 * Create a new <code>MADYMOPort</code>.
	 * 
	 * @param dataClass
	 *            the data class of the port
	 * @param parameterName
	 *            the name of the MADYMO parameter
	 * @param fullName
	 *            the full name of the MADYMO parameter
	 * @param paramType
	 *            the type of the MADYMO parameter
	 * @param xPath
	 *            MADYMO XPath expression
	 * @throws IllegalArgumentException
	 *             if dataClass represents an illegal class
	 */
	public MADYMOPort(Class<?> dataClass, String parameterName, String fullName, String paramType, String xPath)
			throws IllegalArgumentException {
		// The XPath goes to the superclass and is also kept here, where it cannot change after
		// construction.
		super(dataClass, xPath);
		this.parameterName = parameterName;
		this.xPath = xPath;
		this.fullName = fullName;
		this.paramType = paramType;
	}

	/**
	 * Create a new <code>MADYMOPort</code> from a XML definition.
	 * 
	 * @param element
	 *            the XML element to parse
	 * @throws ClassNotFoundException
	 *             if the data class is not found
	 */
	public MADYMOPort(XMLElement element) throws ClassNotFoundException {
		super(element);
		this.xPath = element.getStringAttribute(XPATH_ATTR);
		this.parameterName = element.getStringAttribute(PARAMETER_NAME_ATTR);
		this.fullName = element.getStringAttribute(FULL_NAME_ATTR);
		this.paramType = element.getStringAttribute(PARAMETER_TYPE_ATTR);

		// The XPath is the only required attribute; the others may be null. The check follows
		// super(element) because the superclass must be built first.
		if (this.xPath == null) {
			throw new IllegalArgumentException("Undefined attributes in XML description for Catia parameter");
		}
	}

	/**
	 * Getter for the text for the graphical label.
	 * 
	 * @return the graphical text to show
	 */
	public String getLabel() {
		return null;
	}

	/**
	 * Getter for the text for displaying the port.
	 * 
	 * @return the textual representation of the port
	 */
	public String getTextRepresentation() {
		// For example, "mass" and "REAL" give "mass [REAL]"; a null field prints as "null".
		return parameterName + " [" + paramType + ']';
	}

	/**
	 * Getter for the XPath expression.
	 * 
	 * @return the XPath expression
	 */
	public String getXPath() {
		return xPath;
	}

	/**
	 * Getter for the parameter name.
	 * 
	 * @return the parameter name
	 */
	public String getParamName() {
		return this.parameterName;
	}

	/**
	 * Setter for the parameter name.
	 * 
	 * @param name
	 *            the parameter name to set
	 */
	public void setParamName(String name) {
		parameterName = name;
	}

	/**
	 * Getter for the parameter type.
	 * 
	 * @return the parameter type
	 */
	public String getParamType() {
		return this.paramType;
	}

	/**
	 * Setter for the parameter type.
	 * 
	 * @param name
	 *            the parameter type to set
	 */
	public void setParamType(String name) {
		this.paramType = name;
	}

	/**
	 * Getter for the full parameter name.
	 * 
	 * @return the full parameter name
	 */
	public String getFullName() {
		return this.fullName;
	}

	/**
	 * Setter for the full parameter name.
	 * 
	 * @param name
	 *            the full parameter name to set
	 */
	public void setFullName(String name) {
		fullName = name;
	}

	/**
	 * Getter for the XML tree as specified in the XML Job's files representing
	 * this port.
	 * 
	 * @return a XMLElement representing the port in the XML workflow
	 */
	public XMLElement toXMLElement() {
		// Optional attributes are left out when null, so the XML constructor reads them back as
		// null. The XPath is always written.
		XMLElement xmlElement = super.toXMLElement();
		if (parameterName != null)
			xmlElement.setAttribute(PARAMETER_NAME_ATTR, parameterName);

		if (paramType != null)
			xmlElement.setAttribute(PARAMETER_TYPE_ATTR, paramType);

		if (fullName != null)
			xmlElement.setAttribute(FULL_NAME_ATTR, fullName);

		xmlElement.setAttribute(XPATH_ATTR, xPath);
		return xmlElement;
	}

	public String toString() {
		return this.getClass() + "[parameterName=" + parameterName + ", FullName=" + fullName + ", XPath=" + xPath
				+ ", paramType=" + paramType + "]";
	}

	/**
	 * Two ports are equal when their XPaths match, even if names or types differ.
	 */
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof MADYMOPort) {
			equals = (this == obj);

			MADYMOPort newPort = (MADYMOPort) obj;
			equals = equals || xPath.equals(newPort.getXPath());

		}
		return equals;
	}
}
