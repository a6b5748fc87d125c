/*
 * Models a port identified by its name. It is built on IntegrationPort from a data class and a
 * path or parameter string, or from a nanoxml or DOM XML element. Equality and hashing go through
 * getName().
 */
package it.velrotix.integration.proengineer.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class ProEngineerPort extends IntegrationPort implements 
	Serializable {

	public static final String PARAMETER_NAME_ATTR = "parameter";
    public static final String FULL_TREE_PATH_ATTR = "fulltreepath";
   public static final String PROEID_ATTR = "proeid";
    public static final String PROETYPE_ATTR = "proetype";

	
    public ProEngineerPort(Class<?> dataClass, String parameterName, int proeid,
			 String proetype) {
		super(dataClass, parameterName);
	}
    
    public ProEngineerPort(Class<?> dataClass, String parameterName,
			String fullTreePath, int proeid,String proetype
			) {
		// The superclass gets fullTreePath here, not parameterName.
		super(dataClass, fullTreePath);
	}
	
	public ProEngineerPort(Class<?> dataClass, String fullTreePath) {
		super(dataClass, fullTreePath);
	}

	public ProEngineerPort(XMLElement element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	public ProEngineerPort(Element element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	
	/**
	 * Equal only to another ProEngineerPort with the same non-null name. With a null name this
	 * port equals no object, itself included.
	 */
	public boolean equals(Object o) {
		if (o instanceof ProEngineerPort && getName() != null) {
			return getName().equals(((ProEngineerPort) o).getName());
		}
		return false;
	}

	
	/**
	 * Matches equals: equal names give equal hashes, and a null name gives 0.
	 */
	public int hashCode() {
		return getName() == null ? 0 : getName().hashCode();
	}

}
