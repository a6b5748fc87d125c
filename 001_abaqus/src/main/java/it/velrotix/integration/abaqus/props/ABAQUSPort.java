package it.velrotix.integration.abaqus.props;

import it.velrotix.integration.abaqus.workflow.gui.swing.editableparameters.ABAQUSEditableParameter;
import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * This class represents a Port for the ABAQUS Integration. It has all the
 * properties of a {@link IntegrationPort} but also other features, locating
 * the parameter values in the ABAQUS output.
 * 
 */
public class ABAQUSPort extends IntegrationPort implements Serializable {

    /**
     * This flag is used throughout the Integration and identifies an Integer
     * whose value means "Value not Valid".
     */
    public final static int NV_VALUE = -1;

    /**
     * This flag is used as a default value for integers throughout the
     * Integration.
     */
    public final static int DEFAULT_VALUE = 1;

    /**
     * This constant represents the path of the parameter searched in the XML
     * document relative to the port.
     */
    public static final String FULL_PATH_ATTR = "fullpath";

    /**
     * This constant represents the operation which is applied to the parameter.
     * Can be Mean, Min or Max.
     */
    public static final String OPERATION_ATTR = "operation";

    /**
     * This constant represents the position from which the value is taken.
     */
    public static final String POSITION_ATTR = "position";

    /**
     * This constant represents the index of the element from which take the
     * cell value to be printed to the output file.
     */
    public static final String INDEX_OF_EL_ATTR = "elementindex";

    /**
     * This constant represents the index of the node from which take the cell
     * value to be printed to the output file.
     */
    public static final String INDEX_OF_NODE_ATTR = "nodeindex";

    /**
     * This constant represents the index of the integration point from which
     * take the cell value to be printed to the output file.
     */
    public static final String INTEGRATION_INDEX_ATTR = "integrationindex";

    /**
     * The Centroid position from which read a Scalar associated value.
     */
    public static final String CENTROID_POSITION = "centroid";

    /**
     * The Element Nodal position from which read a Scalar associated value.
     */
    public static final String ELEMENT_NODAL_POSITION = "element_nodal";

    /**
     * The Nodal position from which read a Scalar associated value.
     */
    public static final String NODAL_POSITION = "nodal";

    /**
     * The Integration Point position from which read a Scalar associated value.
     */
    public static final String INTEGRATION_POINT_POSITION = "integration_point";

    /**
     * The Average operation to be applied to the values.
     */
    public static final String MEAN_OPERATION = "mean";

    /**
     * The Minimum operation to be applied to the values.
     */
    public static final String MIN_OPERATION = "min";

    /**
     * The Maximum operation to be applied to the values.
     */
    public static final String MAX_OPERATION = "max";

    /**
     * The No selection String used in various fields of the GUI.
     */
    public static final String NO_SEL_OPTION = "noselection";

    /**
     * The value used for the selection of a Region from which read the values
     * of a field output.
     */
    public static final String REGION_FILTER = "region";

    /**
     * The value used for the selection of a Node Set from which read the values
     * of a field output.
     */
    public static final String NODESET_FILTER = "nodeset";

    /**
     * The value used for the selection of a Element Set from which read the
     * values of a field output.
     */
    public static final String ELEMENTSET_FILTER = "elementset";

    /** The full path to locate this ABAQUSPort in the ODB file. */
    private String fullPath;

    /**
     * The operation to be applied to the values (mean, max, min).
     */
    private String operation = null;

    /** The position from which a Scalar value is read. */
    private String position = null;

    /** The region where is searched the value. */
    private String region = null;

    /** The elementSet where is searched the value. */
    private String elementSet = null;

    /** The nodeSet where is searched the value. */
    private String nodeSet = null;

    /**
     * The index of the element from which the cell's value is printed to the
     * output file.
     */
    private int indexOfElement = NV_VALUE;

    /**
     * The index of the node from which the cell's value is printed to the
     * output file.
     */
    private int indexOfNode = NV_VALUE;

    /**
     * The index of the Integration Point from which the cell's value is printed
     * to the output file.
     */
    private int integrationPoint = NV_VALUE;

    /**
     * Constructor of the ABAQUS port from a w3c Element.
     * 
     * @param element the w3c Element from which recreate the ABAQUS port
     * @throws OpenDataException
     *             the OpenData exception
     * @throws MalformedObjectNameException
     *             the MalformedObjectNameException exception
     * @throws ClassNotFoundException
     *             the ClassNotFoundException exception
     */
    public ABAQUSPort(final Element element) throws OpenDataException,
        MalformedObjectNameException, ClassNotFoundException {
        // Only the superclass reads this element. The ABAQUS fields keep their initial values:
        // null strings and NV_VALUE (-1) for the three indices.
        super(element);
    }

    /**
     * Constructor of the ABAQUS port from a XMLElement.
     * 
     * @param element the XMLElement from which recreate the ABAQUS port
     * @throws OpenDataException
     *             the OpenData exception
     * @throws MalformedObjectNameException
     *             the MalformedObjectNameException exception
     * @throws ClassNotFoundException
     *             the ClassNotFoundException exception
     */
    public ABAQUSPort(final XMLElement element) throws OpenDataException,
        MalformedObjectNameException, ClassNotFoundException {
        // Missing operation, region, node set and element set attributes become NO_SEL_OPTION, and
        // missing indices become NV_VALUE (-1). Missing fullpath and position attributes stay
        // null.
        super(element);
        this.fullPath = element.getStringAttribute(FULL_PATH_ATTR);
        this.operation = element.getStringAttribute(OPERATION_ATTR,
                NO_SEL_OPTION);
        this.position = element.getStringAttribute(POSITION_ATTR);
        this.indexOfElement = element.getIntAttribute(INDEX_OF_EL_ATTR,
                NV_VALUE);
        this.indexOfNode = element.getIntAttribute(INDEX_OF_NODE_ATTR, NV_VALUE);
        this.integrationPoint = element.getIntAttribute(INTEGRATION_INDEX_ATTR,
                NV_VALUE);
        this.region = element.getStringAttribute(REGION_FILTER, NO_SEL_OPTION);
        this.nodeSet = element.getStringAttribute(NODESET_FILTER, NO_SEL_OPTION);
        this.elementSet = element.getStringAttribute(ELEMENTSET_FILTER, NO_SEL_OPTION);
    }

    /**
     * Gets the full path relative to the port.
     * 
     * @return the full path relative to the port
     */
    public String getFullPath() {
        // The field is the source here; when it is unset, the attributes map is read instead. A
        // missing entry gives an empty string, so the result is never null.
        final String path = this.fullPath != null ? this.fullPath
                : (String) this.attributes.get(FULL_PATH_ATTR);
        if (path == null) {
            return "";
        }
        return path;
    }

    /**
     * Gets the full specification of the port.
     * 
     * @return the full desciption of the port
     */
    public String getFullText() {
        // Reads the fields directly, so unset strings print as "null" and unset indices as -1.
        // Format:
        // fullPath[operation;position;element;node;integrationPoint;region;nodeSet;elementSet],
        // for example "p[max;nodal;-1;-1;-1;noselection;noselection;noselection]".
        String fullText = this.fullPath + "[";
        fullText += this.operation + ";" + this.position + ";";
        fullText += this.indexOfElement + ";" + this.indexOfNode + ";"
                + this.integrationPoint + ";";
        fullText += this.region + ";" + this.nodeSet + ";" + this.elementSet;
        return fullText + "]";
    }

    /**
     * Gets the report position.
     * 
     * @return the Scalar's position
     */
    public String getPosition() {
        return this.position;
    }

    /**
     * Gets the search region filter.
     * 
     * @return the search region filter
     */
    public String getRegion() {
        return this.region;
    }

    /**
     * Gets the search node set filter.
     * 
     * @return the search node set filter
     */
    public String getNodeSet() {
        return this.nodeSet;
    }

    /**
     * Gets the search element set filter.
     * 
     * @return the search element set filter
     */
    public String getElementSet() {
        return this.elementSet;
    }

    /**
     * Gets the operation which is applied to the parameter. Can be Mean, Min or
     * Max.
     * 
     * @return the operation which is applied to the parameter
     */
    public String getOperation() {
        return this.operation;
    }

    /**
     * Gets the index of the element from which to select the value to be
     * printed to the output file.
     * 
     * @return the index of the element from which to select the value to be
     *         printed to the output file
     */
    public int getIndexOfElement() {
        return this.indexOfElement;
    }

    /**
     * Gets the index of the node from which to select the value to be printed
     * to the output file.
     * 
     * @return the index of the node from which to select the value to be
     *         printed to the output file
     */
    public int getIndexOfNode() {
        return this.indexOfNode;
    }

    /**
     * Gets the index of the Integration Point from which to select the value to
     * be printed to the output file.
     * 
     * @return the index of the Integration Point from which to select the value
     *         to be printed to the output file
     */
    public int getIntegrationPoint() {
        return this.integrationPoint;
    }

    /**
     * Sets the full path relative to the port.
     * 
     * @param fullPath
     *            the new full path relative to the port
     */
    public void setFullPath(final String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Sets the operation to be applied to the value (mean, min, max).
     * 
     * @param operation
     *            the operation to be applied to the value (mean, min, max)
     */
    public void setOperation(final String operation) {
        this.operation = operation;
    }

    /**
     * Sets the position from which the Scalar is read.
     * 
     * @param position
     *            the new position from which the Scalar is read
     */
    public void setPosition(final String position) {
        this.position = position;
    }

    /**
     * Sets the region filter which is searched for the Scalar.
     * 
     * @param region
     *            the new region filter which is searched for the Scalar
     */
    public void setRegion(final String region) {
        this.region = region;
    }

    /**
     * Sets the element set filter which is searched for the Scalar.
     * 
     * @param elementSet
     *            the new element set filter which is searched for the Scalar
     */
    public void setElementSet(final String elementSet) {
        this.elementSet = elementSet;
    }

    /**
     * Sets the node set filter which is searched for the Scalar.
     * 
     * @param nodeSet
     *            the new node set filter which is searched for the Scalar
     */
    public void setNodeSet(final String nodeSet) {
        this.nodeSet = nodeSet;
    }

    /**
     * Sets the index of the element from which to select the value to be
     * printed to the output file.
     * 
     * @param indexOfElement
     *            the index of the element from which to select the value to be
     *            printed to the output file
     */
    public void setIndexOfElement(final int indexOfElement) {
        this.indexOfElement = indexOfElement;
    }

    /**
     * Sets the index of the node from which to select the value to be printed
     * to the output file.
     * 
     * @param indexOfNode
     *            the index of the node from which to select the value to be
     *            printed to the output file
     */
    public void setIndexOfNode(final int indexOfNode) {
        this.indexOfNode = indexOfNode;
    }

    /**
     * Sets the integration point from which the cell's value is printed to the
     * output file.
     * 
     * @param integrationPoint
     *            the new integration point from which the cell's value is
     *            printed to the output file
     */
    public void setIntegrationPoint(final int integrationPoint) {
        this.integrationPoint = integrationPoint;
    }

    /**
     * Updates the ABAQUS port with the EditableParameter value. This provide a
     * way to update this ABAQUS port with another one from the Editable
     * Parameters GUI.
     * 
     * @param parameter
     *            the {@link ABAQUSEditableParameter} from which update the
     *            {@link ABAQUSPort}
     */
    public void update(final ABAQUSEditableParameter parameter) {
        // Every ABAQUS field is overwritten with whatever the parameter returns. Only the fields
        // change; the attributes map is not touched here.
        this.fullPath = parameter.getFullPath();
        this.operation = parameter.getOperation();
        this.position = parameter.getPosition();
        this.indexOfElement = parameter.getIndexOfElement();
        this.indexOfNode = parameter.getIndexOfNode();
        this.integrationPoint = parameter.getIntegrationPoint();
        this.region = parameter.getRegion();
        this.nodeSet = parameter.getNodeSet();
        this.elementSet = parameter.getElementSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLElement toXMLElement() {
        final XMLElement element = super.toXMLElement();
        // The full path is written through getFullPath, so it is an empty string rather than null.
        element.setAttribute(FULL_PATH_ATTR, getFullPath());
        if (getOperation() != null) {
            element.setAttribute(OPERATION_ATTR, getOperation());
        }
        if (getPosition() != null) {
            element.setAttribute(POSITION_ATTR, getPosition());
        }
        // Indices are always written, -1 when unset. The XMLElement constructor reads -1 back as
        // NV_VALUE, so unset survives a round trip.
        element.setIntAttribute(INDEX_OF_EL_ATTR, getIndexOfElement());
        element.setIntAttribute(INDEX_OF_NODE_ATTR, getIndexOfNode());
        element.setIntAttribute(INTEGRATION_INDEX_ATTR, getIntegrationPoint());
        // Filters are written only when non-null. A null region is therefore omitted and reloads
        // as NO_SEL_OPTION, not null.
        if (getRegion() != null) {
            element.setAttribute(REGION_FILTER, getRegion());
        }
        if (getNodeSet() != null) {
            element.setAttribute(NODESET_FILTER, getNodeSet());
        }
        if (getElementSet() != null) {
            element.setAttribute(ELEMENTSET_FILTER, getElementSet());
        }
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IntegrationPort calculatePort(final Element introTreeNode)
        throws ClassNotFoundException, NoSuchMethodException,
        InstantiationException, IllegalAccessException,
        InvocationTargetException {
        // The cast requires the superclass to build an ABAQUSPort; any other type throws
        // ClassCastException. All ABAQUS settings except fullPath are copied, and the new port's
        // full path comes from its own attributes through getFullPath.
        final ABAQUSPort port = (ABAQUSPort) super.calculatePort(introTreeNode);
        port.setElementSet(this.elementSet);
        port.setIndexOfElement(this.indexOfElement);
        port.setIndexOfNode(this.indexOfNode);
        port.setIntegrationPoint(this.integrationPoint);
        port.setNodeSet(this.nodeSet);
        port.setOperation(this.operation);
        port.setPosition(this.position);
        port.setRegion(this.region);
        return port;
    }

    /**
     * Equality for ABAQUS Ports.
     * 
     * @param obj The Object to compare with
     * @return true if the two objects are equals
     */
    @Override
    @SuppressWarnings("BooleanExpressionComplexity")
    public boolean equals(final Object obj) {
        // A null or foreign object is never equal. Fields of IntegrationPort are not compared.
        if (obj instanceof ABAQUSPort) {
            final ABAQUSPort port = (ABAQUSPort) obj;
            // getFullPath never returns null, so plain equals works here. The other strings may be
            // null and go through safeEquals.
            final boolean testFullPath = port.getFullPath().equals(
                    getFullPath());
            final boolean testElementSet = safeEquals(port.getElementSet(),
                    getElementSet());
            // Indices compare by value, so two unset ports (both -1) match.
            final boolean testIndexOfElement = port.getIndexOfElement() == getIndexOfElement();
            final boolean testIndexOfNode = port.getIndexOfNode() == getIndexOfNode();
            final boolean testIntegrationPoint = port.getIntegrationPoint() == getIntegrationPoint();
            final boolean testNodeSet = safeEquals(port.getNodeSet(), getNodeSet());
            final boolean testOperation = safeEquals(port.getOperation(), getOperation());
            final boolean testPosition = safeEquals(port.getPosition(), getPosition());
            final boolean testRegion = safeEquals(port.getRegion(), getRegion());
            return testFullPath && testElementSet && testIndexOfElement
                    && testIndexOfNode && testIntegrationPoint && testNodeSet
                    && testOperation && testPosition && testRegion;
        }
        return false;
    }

    /**
     * Null-safe string comparison.
     */
    private static boolean safeEquals(final String first, final String second) {
        // Null equals only null, and a non-null string never equals null.
        return first == null ? second == null : first.equals(second);
    }

}
