/*
 * Wraps a port read from either a DOM or a nanoxml element and identifies it by its parameter
 * path: the "id" attribute, or the port name when that is absent. equals and hashCode both use
 * this path, so ports with the same path are equal even if other attributes differ.
 */
package it.velrotix.integration.customnode.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents a node port.
 */
public class CustomNodePort extends IntegrationPort implements Serializable {

	final public static String LABEL_ATTR = "label";

	/**
	 * Constructor
	 */
	public CustomNodePort(Element e) throws Exception {
		super(e);
	}

	public CustomNodePort(XMLElement e) throws Exception {
		super(e);
	}

	/**
	 * Returns the "id" attribute, or the port name when it is absent.
	 */
	public String getParamPath() {
		return attributes.get("id") == null ? getName() : (String) attributes
				.get("id");
	}

	/**
	 * For name "in1" and id "a/b" this gives "in1[a/b]"; without an id it gives "in1[in1]".
	 */
	public String getLabel() {
		return getName() + "[" + getParamPath()+ "]";
	}

	@Override
	public String toString() {
		return getClass() + "[" + "name=" + getName() + "paramPath="
				+ getParamPath() + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CustomNodePort) {
			return getParamPath().equals(
					((CustomNodePort) obj).getParamPath());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same path that equals compares, so equal ports land in the same hash bucket.
		return getParamPath().hashCode();
	}
}
