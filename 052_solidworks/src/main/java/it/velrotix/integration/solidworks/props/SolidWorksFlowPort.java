/*
 * Port variant that adds a numeric parameter type, read from the same inherited attribute map the
 * base port uses.
 */
package it.velrotix.integration.solidworks.props;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class SolidWorksFlowPort extends SolidWorksPort implements Serializable {
    public static final String PARAMETER_TYPE = "parameterType";

    public SolidWorksFlowPort(XMLElement pxmlParElement) throws ClassNotFoundException, MalformedObjectNameException,
            OpenDataException {
        super(pxmlParElement);
    }

    public SolidWorksFlowPort (Element pxmlParElement) throws ClassNotFoundException, MalformedObjectNameException,
            OpenDataException {
        super(pxmlParElement);
    }

    /**
     * Returns 0 when the attribute is absent. Otherwise the value's string form is parsed as a
     * decimal int, so text such as "3" gives 3 and non-numeric text throws NumberFormatException.
     */
    public int getParameterType() {
        int parameterType = 0;
        if (attributes.containsKey(PARAMETER_TYPE))
            parameterType = new Integer(attributes.get(PARAMETER_TYPE).toString());
        return parameterType;
    }
}
