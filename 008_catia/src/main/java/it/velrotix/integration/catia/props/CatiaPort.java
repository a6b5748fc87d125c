package it.velrotix.integration.catia.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * A port of the CATIA node: a CATIA parameter, named as in the document. A port made from the parameter chooser
 * also keeps the parameter's "typename" attribute, which tells how its output value is read.
 */
public class CatiaPort extends IntegrationPort {

    private static final long serialVersionUID = 1L;

    /**
     * @see IntegrationPort#IntegrationPort(Element)
     */
    public CatiaPort(Element xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
        super(xml);
    }

    /**
     * @see IntegrationPort#IntegrationPort(XMLElement)
     */
    public CatiaPort(XMLElement xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
        super(xml);
    }

    /**
     * A port of the given data type on the parameter name.
     */
    public CatiaPort(Class<?> dataType, String name) {
        super(dataType, name);
    }
}
