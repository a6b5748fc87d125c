package it.velrotix.integration.jmag.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents a single input/output port of an <code>JMagNode</code>.
 */
public class JMagPort extends IntegrationPort implements Serializable {

	/**
	 * Creates a new <code>JMagPort</code> with the specified data class and
	 * full path.
	 * 
	 * @param dataClass
	 *            the type of data handled by this port
	 * @param fullTreePath
	 *            the full path that this port represents in the TreeView,
	 *            describing it's specific variable (ex:
	 *            'Jmag_1.Results.Power.mean' ), it must be formatted as
	 *            'rootName.branchName1...branchNameN.leafName'
	 */
	public JMagPort(Class<?> dataClass, String fullTreePath) {
		super(dataClass, fullTreePath);
	}

	/**
	 * Parses the specified <code>XMLElement</code> and creates a new
	 * <code>JMagPort</code> instance.
	 * 
	 * @param element
	 *            the specified <code>XMLElement</code> to be parsed
	 * @throws ClassNotFoundException
	 *             the type of data handled by this port is not recognized
	 * @throws MalformedObjectNameException
	 * @throws OpenDataException
	 */
	public JMagPort(XMLElement element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	/**
	 * Parses the specified DOM <code>Element</code> and creates a new
	 * <code>JMagPort</code> instance.
	 * 
	 * @param element
	 * @throws MalformedObjectNameException
	 * @throws OpenDataException
	 * @throws ClassNotFoundException
	 */
	public JMagPort(final Element element) throws MalformedObjectNameException,
			OpenDataException, ClassNotFoundException {
		super(element);
	}

	/**
	 * Ports are equal when their names match, whatever their data class or tree path; an instance
	 * of any JMagPort subclass with the same name also counts as equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof JMagPort) {
			return this.getName().equals(((JMagPort) obj).getName());
		}
		return false;
	}

	/**
	 * Hashes the name alone, so that ports equal under equals always share a hash code; keep the
	 * two methods in step.
	 */
	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}

}
