/*
 * Port type for WB nodes, built either from a data class and tree path or from a DOM or nanoxml
 * element through the base class. Equality and hashing use only the port name.
 */
package it.velrotix.integration.wb.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class WBPort extends IntegrationPort implements Serializable
{

    public WBPort(Class<?> dataClass, String fullTreePath)
    {
        super(dataClass, fullTreePath);
    }

    public WBPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException
    {
        super(element);
    }

    public WBPort(XMLElement element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException
    {
        super(element);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two WBPorts with the same name are equal whatever else differs between them; any
        // non-WBPort object is never equal.
        if (obj instanceof WBPort)
            return this.getName().equals(((WBPort) obj).getName());
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashing the name alone keeps this consistent with equals.
        return this.getName().hashCode();
    }
}
