/*
 * Describes one Adams View parameter port, keeping its data in the inherited attributes map. The
 * map holds the parameter path, its name, and several integer settings stored as strings. Ports
 * are identified by their path: equals and hashCode both use only the "path" attribute. That lets
 * a port built from scratch match one read back from XML if both carry the same path.
 */
package it.velrotix.integration.adamsview.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class AdamsviewPort extends IntegrationPort implements
        Serializable {

    public static final String PARAM_PATH_ATTR = "path";
    public static final String PARAM_NAME_ATTR = "paramName";
    public static final String PARAM_VALUE_TYPE_ATTR = "paramVauleType";
    public static final String PARAM_TYPE_ATTR = "paramType";
    public static final String PARAM_VALUE_NUM_ATTR = "paramValueNum";

    public AdamsviewPort(Class<?> dataType, String name) {
        super(dataType, name);
    }

    public AdamsviewPort(Element e) throws OpenDataException,
            MalformedObjectNameException, ClassNotFoundException {
        super(e);
    }

    public AdamsviewPort(XMLElement e) throws OpenDataException,
            MalformedObjectNameException, ClassNotFoundException {
        super(e);
    }

    /**
     * The path goes under PARAM_PATH_ATTR, the only attribute that equals and hashCode use. Ports
     * built with the two-argument constructor have no path, so they compare equal only to
     * themselves.
     */
    public AdamsviewPort(Class<?> dataType, String path, String name)
            throws IllegalArgumentException {
        super(dataType, name);
        attributes.put(PARAM_PATH_ATTR, path);
    }

    public int getParamValueNum() {
        // The stored value must be a decimal string. A missing attribute makes Integer.parseInt
        // throw NumberFormatException, and a non-String value makes the cast throw
        // ClassCastException. AdamsviewNode.validate treats 0 as "no size to check".
        return Integer.parseInt((String) attributes.get(PARAM_VALUE_NUM_ATTR));
    }

    public String getParamPath() {
        return (String) attributes.get(PARAM_PATH_ATTR);
    }

    public int getValueType() {
        return Integer.parseInt((String) attributes.get(PARAM_VALUE_TYPE_ATTR));
    }

    public int getType() {
        return Integer.parseInt((String) attributes.get(PARAM_TYPE_ATTR));
    }

    public String getParamName() {
        // This reads the inherited "name" attribute, not PARAM_NAME_ATTR.
        return (String) attributes.get("name");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any IntegrationPort subclass with a matching path counts as equal, not only
        // AdamsviewPort.
        if (obj instanceof IntegrationPort) {
            IntegrationPort objPort = (IntegrationPort) obj;
            // Ports are equal only when both have a non-null path and the paths are equal. A port
            // without a path is unequal to every port other than itself.
            if (objPort != null && objPort.getAttributes() != null
                    && getAttributes() != null
                    && getAttributes().get(AdamsviewPort.PARAM_PATH_ATTR) != null
                    && objPort.getAttributes().get(AdamsviewPort.PARAM_PATH_ATTR) != null) {
                return getAttributes().get(AdamsviewPort.PARAM_PATH_ATTR).equals(
                    objPort.getAttributes().get(AdamsviewPort.PARAM_PATH_ATTR));
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals: equal paths give equal hashes. Ports without a path all
        // hash to 0, which is allowed because each equals only itself.
        Object path = getAttributes().get(PARAM_PATH_ATTR);
        return path == null ? 0 : path.hashCode();
    }
}
