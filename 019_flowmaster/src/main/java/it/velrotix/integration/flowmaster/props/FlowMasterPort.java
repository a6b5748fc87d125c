package it.velrotix.integration.flowmaster.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Class for Flowmaster Ports.<br>
 * This class provides a set of related services to access the port properties.
 * <br><br>
 * Port attributes:<br>
 * <code>type="INT" index="INT" id="INT"
 * arm_number="INT" group_size="INT" search_key="STRING"</code>
 */
public class FlowMasterPort extends IntegrationPort implements Serializable {

    /**
     * Creates a new instance of FlowMasterPort from a DOM element
     * @param elementPort the element representing the port
     */
    public FlowMasterPort(Element elementPort)
            throws MalformedObjectNameException, OpenDataException, ClassNotFoundException {
        super(elementPort);
    }

    /**
     * Creates a new instance of FlowMasterPort from an XML element
     * @param elementPort the element representing the port
     * @throws javax.management.OpenDataException
     * @throws javax.management.MalformedObjectNameException
     */
    public FlowMasterPort(XMLElement elementPort) throws ClassNotFoundException, MalformedObjectNameException, OpenDataException {
        super(elementPort);
    }

    /**
     * Group size is not part of equality. A missing search_key reads as "", so two ports that both
     * lack it still match on that field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlowMasterPort){
            FlowMasterPort other = (FlowMasterPort) obj;
            boolean equal = true;
            equal &= (this.getType() == other.getType());
            equal &= (this.getIndex() == other.getIndex());
            equal &= (this.getID() == other.getID());
            equal &= (this.getArmNumber() == other.getArmNumber());
            equal &= (this.getSearchAttributeKey() != null) &&
                     (this.getSearchAttributeKey().equals(other.getSearchAttributeKey()));
            return equal;
        }
        else return false;
    }

    /**
     * Gets the port type.<br>
     *
     * @return The port type.
     */
    public int getType(){
        // A missing attribute gives -1. A value that is not an integer makes parseInt throw
        // NumberFormatException, and the value must be a String for the cast to succeed. The
        // index, id and arm number getters follow the same rule.
        int result = -1;
        if (attributes.get("type") != null){
            result = Integer.parseInt((String)attributes.get("type"));
        }
        return result;
    }

    /**
     * Gets the port index.<br>
     *
     * @return The port index.
     */
    public int getIndex() {
        int index = -1;
        if (attributes.get("index") != null){
            index = Integer.parseInt((String)attributes.get("index"));
        }
        return index;
    }

    /**
     * Gets the port id.<br>
     *
     * @return The port id.
     */
    public int getID() {
        int id = -1;
        if (attributes.get("id") != null){
            id = Integer.parseInt((String)attributes.get("id"));
        }
        return id;
     }

    /**
     * Gets the port arm number.<br>
     *
     * @return The port arm number.
     */
    public int getArmNumber() {
        int armNumber = -1;
        if (attributes.get("arm_number") != null){
            armNumber = Integer.parseInt((String)attributes.get("arm_number"));
        }
        return armNumber;
    }

    /**
     * Gets the port group size.<br>
     *
     * @return The port group size.
     */
    public int getGroupSize() {
        // Unlike the other numeric attributes, a missing group_size defaults to 1 rather than -1.
        int groupSize = 1;
        if (attributes.get("group_size") != null){
            groupSize = Integer.parseInt((String)attributes.get("group_size"));
        }
        return groupSize;
     }

    /**
     * Gets the port search key.<br>
     *
     * @return The port search key.
     */
    public String getSearchAttributeKey() {
        // This getter never returns null; a missing key gives "".
        String searchAttributeKey = "";
        if (attributes.get("search_key") != null){
            searchAttributeKey = (String)attributes.get("search_key");
        }
        return searchAttributeKey;
    }

    @Override
    public String toString() {
        // The string form, label and tooltip all show the inherited name, so they change together
        // with it.
        return getName();
    }

    public String getLabel() {
        return getName();
    }

    public String getToolTip() {
        return getName();
    }
}
