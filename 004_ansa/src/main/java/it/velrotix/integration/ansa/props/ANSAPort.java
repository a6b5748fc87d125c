package it.velrotix.integration.ansa.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * The ANSAPort Class implements a IntegrationPort for ANSA Datatypes.
 * 
 */
public class ANSAPort extends IntegrationPort implements Serializable {

	public ANSAPort(Class<?> dataClass, String fullTreePath) {
		super(dataClass, fullTreePath);
	}

	public ANSAPort(Element dataElement) throws OpenDataException,
			MalformedObjectNameException, ClassNotFoundException {
		super(dataElement);
	}

	public ANSAPort(XMLElement xmlElement) throws OpenDataException,
			MalformedObjectNameException, ClassNotFoundException {
		super(xmlElement);
	}

	/**
	 * Checks the equalness of two ANSAPort objects.
	 * 
	 * @param obj
	 *            The object to check for
	 * @return True if they are equal, false otherwise
	 */
	public boolean equals(final Object obj) {
		boolean result = false;

		// Only the port name is compared. Data class and tree path play no part, so two ANSAPort
		// objects with the same name are equal even if their types differ.
		if (obj instanceof ANSAPort) {
			final ANSAPort objPort = (ANSAPort) obj;
			if (this.getName().equals(objPort.getName())) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Hashes the name alone, the same field equals compares, so ports that are equal always share
	 * a hash code.
	 */
	public int hashCode() {
		return this.getName().hashCode();
	}
}
