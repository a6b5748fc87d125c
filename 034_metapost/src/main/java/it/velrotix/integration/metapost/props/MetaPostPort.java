package it.velrotix.integration.metapost.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Integration Port of the MetaPost Integrations
 */
public class MetaPostPort extends IntegrationPort implements Serializable {
	
	private static final String PATH_ATTR = "path";
	
	/**
     * Constructs a <code>MetaPostPort</code> starting from an XML <code>Element</code>
     * @param aPortElement Element describing the Port
     */
	public MetaPostPort(Element aPortElement) throws OpenDataException,
												   MalformedObjectNameException,
												   ClassNotFoundException {
		
		super(aPortElement);
	}
	
    /**
     * Constructor for NanoXML
     */
	public MetaPostPort(XMLElement aPortElement) throws OpenDataException,
										  				MalformedObjectNameException,
										  				ClassNotFoundException {
		
		super(aPortElement);
	}

    /**
     * Constructor that create the default port given the class of the data and
      * the full path in the tree
      *
      * @param dataClass the class of the data
      * @param fullTreePath the full path (name included)
      */
	public MetaPostPort(Class<?> dataClass, String fullTreePath) {
		super(dataClass, fullTreePath);
	}


    public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same runtime class, so a subclass instance is never equal to a
		// MetaPostPort.
		if (o == null || getClass() != o.getClass()) return false;

		MetaPostPort that = (MetaPostPort) o;

		// Equality depends only on the "path" attribute; no other attribute is compared.
		try {
			return this.getAttributes().get(PATH_ATTR).equals(that.getAttributes().get(PATH_ATTR));
		} catch (Exception e) {
			// Any exception while reading or comparing the path, such as a null path on this port,
			// makes the ports unequal instead of propagating.
			return false;
		}
	}

	public int hashCode() {
		int result = super.hashCode();
		// Folds the path value into the superclass hash with the usual 31 multiplier; a null path
		// value throws here, unlike in equals.
		result = 31 * result + (getAttributes().get(PATH_ATTR)).hashCode();
		return result;
	}
}
