/*
 * Port type for EXA integration. Its three constructors only pass their arguments on to
 * IntegrationPort, and equality and hashing are reduced to the port name.
 */
package it.velrotix.integration.exa.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * ExaPort Class
 */
public class ExaPort extends IntegrationPort implements Serializable {

    /**
     * Constructor
     */
    public ExaPort(Class<?> dataClass, String fullTreePath) {
        super(dataClass, fullTreePath);
    }
    
    /**
     * Constructor
     */
    public ExaPort(XMLElement e) throws ClassNotFoundException,
        MalformedObjectNameException, OpenDataException {
        super(e);
    }
    
    /**
     * Constructor
     */
    public ExaPort(Element e) throws MalformedObjectNameException,
        OpenDataException, ClassNotFoundException {
        super(e);
    }
    
    /**
     * Make equals compare only port name
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExaPort) {
            // Two ExaPorts with the same name are equal whatever else differs; any object that is
            // not an ExaPort, including a plain IntegrationPort, never is.
            return this.getName().equals( ((ExaPort) obj).getName());
        }
        return false;
    }
    
    /**
     * Make hashcode consistent with equals
     */
    @Override
    public int hashCode() {
        // Hashing only the name gives equal ports equal hash codes, as HashSet and HashMap
        // require.
        return this.getName().hashCode();
    }
}
