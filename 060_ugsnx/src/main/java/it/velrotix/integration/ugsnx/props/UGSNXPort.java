/*
 * Represents one NX parameter as an integration port. The parameter name and tree path are held in
 * fields, while path, variable name and part type come from the inherited attributes map. A port
 * can be built from a data class and names, from a DOM element or from a nanoxml node.
 * toXMLElement writes the two fields back under the same attribute names as the nanoxml
 * constructor reads. Equality and hashing use the attribute path and the inherited name, not the
 * parameterName field.
 */
package it.velrotix.integration.ugsnx.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Domain class, UGS NX parameter
 *
 */

public class UGSNXPort extends IntegrationPort implements Serializable {

	public static final String PARAMETER_NAME_ATTR = "parameter";
	public static final String FULL_TREE_PATH_ATTR = "fulltreepath";

	public static final String VAR_ATTR = "varid";
	public static final String PARAM_PATH_ATTR = "path";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_NAME_ATTR = "paramName";
	public static final String PART_TYPE_ATTR = "parttype";//the part this port relates

	private String parameterName;
	private String fullTreePath;

	public UGSNXPort(Class<?> dataClass, String fullTreePath) {
		super(dataClass, fullTreePath);
	}

	/**
	 * Only the superclass reads the DOM element, so parameterName and fullTreePath stay null until
	 * their setters are called.
	 */
	public UGSNXPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		super(element);
	}

	/**
	 * The superclass receives the path and name joined with no separator, for example "Body/" and
	 * "Length" give "Body/Length".
	 */
	public UGSNXPort(Class<?> dataClass, String parameterName, String fullTreePath) {
		super(dataClass, fullTreePath + parameterName);
		this.parameterName = parameterName;
		this.fullTreePath = fullTreePath;
		// The check runs after both fields are assigned, so a null name still reaches super before
		// IllegalArgumentException is thrown.
		if (parameterName == null) {
			String msg = "Undefined attributes in XML description for UGSNX parameter";
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * @see IntegrationPort
	 * @param node
	 * @throws MalformedObjectNameException 
	 * @throws OpenDataException 
	 * @throws ClassNotFoundException 
	 */
	public UGSNXPort(XMLElement node) throws MalformedObjectNameException, OpenDataException, ClassNotFoundException {
		super(node);
		this.parameterName = node.getStringAttribute(PARAMETER_NAME_ATTR);
		this.fullTreePath = node.getStringAttribute(FULL_TREE_PATH_ATTR);
		
	}

	/**
	 * Return the label of this parameter.
	 * 
	 * @return the parameter name
	 */
	public String getLabel() {
		return getParameterName();
	}

	/**
	 * Returns the name of the parameter.
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Sets the name of the parameter.
	 * 
	 * @param parameterName
	 */
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	/**
	 * Returns the path of the parameter in the UGNX hierarchical tree
	 */
	public String getFullTreePath() {
		return fullTreePath;
	}

	public void setFullTreePath(String fullTreePath) {
		this.fullTreePath = fullTreePath;
	}

	/**
	 * Returns the value's toString when the "path" attribute exists, otherwise the empty string.
	 */
	public String getPath() {
		String path = "";
		if (this.attributes.containsKey(PARAM_PATH_ATTR)) {
			path = this.attributes.get(PARAM_PATH_ATTR).toString();
		}
		return path;
	}

	public String getVariableName() {
		String variableName = "";
		// Reads the "name" key (PARAM_NAME), not "paramName" (PARAM_NAME_ATTR).
		if (this.attributes.containsKey(PARAM_NAME)) {
			variableName = this.attributes.get(PARAM_NAME).toString();
		}
		return variableName;
	}

	@Override
	public XMLElement toXMLElement() {
		XMLElement xml = super.toXMLElement();
		// A null name or path is written as the empty string, so both attributes are always
		// present in the output.
		xml.setAttribute(PARAMETER_NAME_ATTR, getParameterName() == null ? "" : getParameterName());
		xml.setAttribute(FULL_TREE_PATH_ATTR, fullTreePath == null ? "" : fullTreePath);
		return xml;
	}

	/**
	 * Two ports with equal path and name are equal even if their parameterName or fullTreePath
	 * differ.
	 */
	public boolean equals(Object o) {
		if (o instanceof UGSNXPort) {
			return getPath().equals(((UGSNXPort) o).getPath()) && getName().equals(((UGSNXPort) o).getName());
		} else
			return false;
	}

	/**
	 * Agrees with equals because it hashes the same two values joined, for example "a"+"bc";
	 * "ab"+"c" collides but still fails equals.
	 */
	public int hashCode() {
		return (getPath() + getName()).hashCode();
	}

	/**
	 * Without a "parttype" attribute this returns "cad". The simulation adapter sends any value
	 * other than "sim" or "fem" to the CAD part.
	 */
	public String getPartType() {
		String partType = "cad";
		if (this.attributes.containsKey(PART_TYPE_ATTR)) {
			partType = this.attributes.get(PART_TYPE_ATTR).toString();
		}
		return partType;
	}
}
