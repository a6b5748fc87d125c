/*
 * Integration port for subprocess nodes, built from a DOM or nanoxml element, or from a data class
 * and a name, that can report whether it carries a loop type.
 */
package it.velrotix.integration.subprocess.workflow;

import it.velrotix.integration.utils.props.IntegrationPort;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class SubprocessPort extends IntegrationPort {

	public static final String LOOPTYPE_ATTR = "looptype";

	public SubprocessPort(Element xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		super(xml);
	}

	public SubprocessPort(XMLElement xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		super(xml);
	}

	public SubprocessPort(Class<?> dataClass, String name) {
		super(dataClass, name);
	}

	/**
	 * True whenever a looptype attribute is present, whatever its value. The introspector writes
	 * "foreach" there for the vector parameters it generates.
	 */
	public boolean isForeach() {
		return attributes.get(LOOPTYPE_ATTR) != null;
	}
}
