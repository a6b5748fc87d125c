/*
 * Port built by the parent class from either a DOM or a nanoxml element, and read back through the
 * inherited attributes map. Its identity is the name attribute alone: equals and hashCode use only
 * that, so two ports with the same name but different labels are equal. Both expect the name
 * attribute to be set.
 */
package it.velrotix.integration.labview.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class LabViewPort extends IntegrationPort implements Serializable {

    public static final String PATH_LABEL_ATTR = "pathlabel";
    public static final String PORT_VERSION_ATTR = "version";
    public static final String PORT_CURRENT_VERSION = "2.0";
    public static final String DATA_TYPE_PATH_ATTR = "datatypepath";


    public LabViewPort(Element element) throws Exception {
        super(element);
    }

    public LabViewPort(XMLElement element) throws Exception {
        super(element);
    }


    /**
     * Shows the pathlabel attribute, so it returns null when that attribute is absent.
     */
    public String getTextRepresentation() {
        return this.getLabel();
    }

    public String getToolTip() {
        return this.toString();
    }

    public String getPath() {
        return (String) attributes.get("name");
    }

    public boolean equals(Object obj) {
        if (obj instanceof LabViewPort) {
            return getPath().equals(((LabViewPort) obj).getPath());
        }
        return false;
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    public String getLabel() {
        // Reads the same key that PATH_LABEL_ATTR holds.
        return (String) attributes.get("pathlabel");
    }

    public String getAttribute(String attribute) {
        return (String) attributes.get(attribute);
    }
}
