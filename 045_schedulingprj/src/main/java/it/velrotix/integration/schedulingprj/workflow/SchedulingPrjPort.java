package it.velrotix.integration.schedulingprj.workflow;

import it.velrotix.integration.utils.props.IntegrationPort;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Port used by scheduling project nodes to connect with inputs and outputs 
 * variables to the other Nodes
 *
 */
public class SchedulingPrjPort extends IntegrationPort {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** The parameter name attribute. */
    public static final String PARAMETER_NAME_ATTR = "parameter_name";

    /** The data source attribute. */
    public static final String DATA_SOURCE_ATTR = "data_source";

    /** The node category attribute. */
    public static final String NODE_CATEGORY_ATTR = "node_category";

    /** The file name attribute. */
    public static final String FILE_ATTR = "file_name";

    
    /** The node name attribute. */
    public static final String NODE_NAME_ATTR = "node_name";

    /**
     * @param dataClass data type
     * @param name Port name
     */
    public SchedulingPrjPort(final Class<?> dataClass, final String name) {
        super(dataClass, name);
    }
    
    /**
     * @param dataClass data type
     * @param name Port name
     */
    public SchedulingPrjPort(final Class<?> dataClass, final String name,
            final String fileName) {
        super(dataClass, name);
        // Stored under file_name and read back by getFileName().
        attributes.put(FILE_ATTR, fileName);
    }

    /**
     * @param element port's element
     * @throws OpenDataException
     * @throws MalformedObjectNameException
     * @throws ClassNotFoundException
     */
    public SchedulingPrjPort(final Element element) throws OpenDataException,
            MalformedObjectNameException, ClassNotFoundException {
        super(element);
    }

    /**
     * @param element port's element
     * @throws OpenDataException
     * @throws MalformedObjectNameException
     * @throws ClassNotFoundException
     */
    public SchedulingPrjPort(final XMLElement element)
            throws OpenDataException, MalformedObjectNameException,
            ClassNotFoundException {
        super(element);
    }
    
    /**
     * Get the node category of a remote
     *
     * @return the class of the remote node.
     * @throws ClassNotFoundException 
     */
    @SuppressWarnings("unchecked")
    public Class<?> getNodeCategory() throws ClassNotFoundException {
        // The stored value has to be a fully qualified class name. When the attribute is absent,
        // Class.forName receives null and throws NullPointerException rather than
        // ClassNotFoundException.
        return Class.forName((String) attributes.get(NODE_CATEGORY_ATTR));
    }

    /**
     * Get the custom label associated with the port.
     *
     * @return the custom label associated with the port.
     */
    public String getCustomLabel() {
        // Read from the "label" key, which has no constant here. Like the other getters, it
        // returns null when unset and throws ClassCastException if a non-String value is stored.
        return (String) attributes.get("label");
    }

    /**
     * Get the parameter name of a remote parameter
     *
     * @return the parameter name of the remote parameter.
     */
    public String getParameterName() {
        return (String) attributes.get(PARAMETER_NAME_ATTR);
    }


    /**
     * Get the node name of a remote parameter
     *
     * @return the node name of the remote parameter.
     */
    public String getNodeName() {
        return (String) attributes.get(NODE_NAME_ATTR);
    }

    /**
     * Get the data source of a remote parameter
     *
     * @return the data source of the remote parameter.
     */
    public String getDataSource() {
        return (String) attributes.get(DATA_SOURCE_ATTR);
    }

    public String getFileName() {
        return (String) attributes.get(FILE_ATTR);
    }

}
