/*
 * Port whose identity is its name alone and whose extra properties are read on demand from the
 * inherited attributes map. Each reader falls back to a default when its key is missing.
 */
package it.velrotix.integration.solidworks.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class SolidWorksPort extends IntegrationPort implements Serializable {
    public static final String INDEX_ATTR = "index";
    public static final String IS_MASS_EXTRACTION_ATTR = "massextraction";
    public static final String PARAM_PATH_ATTR = "path";
    private static final String PARAM_SIZE_ATTR = "paramSize";

    public SolidWorksPort (XMLElement pxmlParElement) throws ClassNotFoundException, MalformedObjectNameException,
            OpenDataException {
        super(pxmlParElement);
    }

    public SolidWorksPort (Element pxmlParElement) throws ClassNotFoundException, MalformedObjectNameException,
            OpenDataException {
        super(pxmlParElement);
    }

    /**
     * Two ports are equal only when both names are non-null and equal, whatever their attributes
     * hold. When either name is null the result is false, even for the same instance.
     */
    @Override
    public boolean equals (Object pobjObject) {
        if (pobjObject instanceof SolidWorksPort)
            if (((SolidWorksPort) pobjObject).getName() != null && getName() != null)
                return getName().equals(((SolidWorksPort) pobjObject).getName());
            else
                return false;
        return false;
    }

    /**
     * Matches equals: the hash depends only on the name, and a null name hashes to 0.
     */
    @Override
    public int hashCode () {
        return getName() == null ? 0 : getName().hashCode();
    }

    /**
     * Boolean.valueOf yields true only for the text "true" in any letter case. Any other value,
     * like a missing key, gives false.
     */
    public boolean isMassExtraction () {
        boolean massExtraction = false;
        if (attributes.containsKey(IS_MASS_EXTRACTION_ATTR))
            massExtraction = Boolean.valueOf(attributes.get(IS_MASS_EXTRACTION_ATTR).toString());
        return massExtraction;
    }

    /**
     * Defaults to 0 when absent. A present value must be decimal int text, or
     * NumberFormatException is thrown.
     */
    public int getIndex () {
        int index = 0;
        if (attributes.containsKey(INDEX_ATTR))
            index = new Integer(attributes.get(INDEX_ATTR).toString());
        return index;
    }

    /**
     * An absent path yields the empty string rather than null.
     */
    public String getPath () {
        String path = "";
        if (attributes.containsKey(PARAM_PATH_ATTR))
            path = attributes.get(PARAM_PATH_ATTR).toString();
        return path;
    }
}
