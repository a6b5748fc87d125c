package it.velrotix.integration.simulationx.workflow;

import it.velrotix.integration.simulationx.workflow.gui.swing.SimulationXGNodeEditor;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * This class represents a simulationx node. 
 * Contains informations as paths to the files and parameters.
 * 
 * @see Node
 *
 */
public class SimulationXNode extends ExitApplicationNode {
    /**
     * A DataNode port name is rejected by validate() only when it matches an entry in this set
     * exactly, case and surrounding spaces included.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();
    /** The 16x16 icon. */
    public static final ImageIcon ICON16 = SimulationXNodeManager.getIcon("simulationx.icon.16");
    /** The 24x24 icon. */
    public static final ImageIcon ICON24 = SimulationXNodeManager.getIcon("simulationx.icon.24");
    /** The 36x36 icon. */
    public static final ImageIcon ICON36 = SimulationXNodeManager.getIcon("simulationx.icon.36");
    /** The 48x48 icon. */
    public static final ImageIcon ICON48 = SimulationXNodeManager.getIcon("simulationx.icon.48");
    /** Missing parameter name error label */
    private static final String MISSING_SIMULATIONX_PARAMETERS = SimulationXNodeManager
            .getString("simulationx.error.missing.address.param");
    /** Missing input file label */
    private static final String MISSING_SIMULATIONX_FILE = SimulationXNodeManager.getString("simulationx.error.missing.document");
    /** Illegal variable name error label */
    private static final String ILLEGAL_VAR_NAME = SimulationXNodeManager.getString("simulationx.error.illegal.name.iovar");
    /** error label while starting SimulationX if the grid is used      */
    private static final String GRID_NOT_STARTED_ERROR = SimulationXNodeManager.getString("simulationx.error.grid.started");
    /** No grid task error label                                        */
    private static final String NO_GRID_TASK_ERROR = SimulationXNodeManager.getString("simulationx.error.grid.task.notfound");
    /** Illegal operating system error label                            */
    private static final String ILLEGAL_OS = SimulationXNodeManager.getString("simulationx.error.illegal.os");

    public static final String XML_INTROSPECTION_TAG = "introspection";

    /** DOCUMENT_ATTR */
    public static final String DOCUMENT_ATTR = "document";
    /** RELATIVE_ATTR */
    public static final String RELATIVE_ATTR = "relative";
    /** The prefix. name prefix for SimulationX nodes */
    public static final String PREFIX = "SimulationX";
    private static final boolean DEFAULT_RELATIVE = false;
    private static final boolean DEFAULT_KEEP_ALIVE = false;
    private static final boolean DEFAULT_ISVISIBLE = false;
    /**
     * This Double is unboxed into the double field pollingTime.
     */
    public static final Double DEFAULT_POLLING_TIME = 2.0;
    /* Constant representing transient SimulationType
     * 
     * @see getSimulationType
     * @see setSimulationType
     */
    public static final int SIMTYPE_TRANSIENT = 0;
    /* Constant representing Equilibrium type SimulationType
     * 
     * @see getSimulationType
     * @see setSimulationType
     */
    public static final int SIMTYPE_EQUILIBRIUM = 1;
    /* Constant representing Equilibrium transient type SimulationType
     * 
     * @see getSimulationType
     * @see setSimulationType
     */
    public static final int SIMTYPE_EQUI_TRANSIENT = 2;
    private URI document;
    private boolean relative = DEFAULT_RELATIVE;
    private boolean isVisible = DEFAULT_ISVISIBLE;
    private boolean store = false;
    private boolean debug = false;
    private int simulationType = SIMTYPE_TRANSIENT;
    private double pollingTime = DEFAULT_POLLING_TIME;
    public static final String INTROSPECTION_FILE_NAME = "introspection.xml";

    public static final String US_ASCII = "US-ASCII";

    public static final String KEEP_ALIVE_ATTR = "keepalive";
    public static final String STORE_ATTR = "store";
    public static final String ISDEBUG_ATTR = "isdebug";
    public static final String SIMTYPE_ATTR = "simtype";
    public static final String ISVISIBLE_ATTR = "visible";
    public static final String POLLING_TIME_ATTR = "polling";

    /**
     * Constructs a new SimulationXNode and
     * adds it to a model at a given position.
     * 
     * @param workflowGeometry 
     *          the workflow geometry
     * @param subsystem 
     *          the subsystem of the node
     * @param x 
     *          the x position
     * @param y 
     *          the y position
     */
    public SimulationXNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        // New nodes start with grid use on. The XML constructor does not call setUseGrid, so a
        // loaded node keeps whatever the superclass restores.
        super(workflowGeometry, PREFIX, subsystem, x, y);
        setUseGrid(true);
    }

    /**
     * Constructs a new SimulationXNode from the XMLElement
     * and adds it to a model.
     * 
     * @param workflowGeometry 
     *          the workflow geometry
     * @param nodeElement
     *          the xml element
     * @throws IllegalArgumentException
     *          if an error occurs while reading the xml file
     */
    public SimulationXNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        // Every attribute is optional and falls back to its default. A missing document attribute
        // leaves document null, and toXMLElement writes no attribute for it in turn.
        super(workflowGeometry, nodeElement);
        if (nodeElement.getStringAttribute(DOCUMENT_ATTR) != null) {
            document = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(DOCUMENT_ATTR));
        }
        relative = nodeElement.getBooleanAttribute(RELATIVE_ATTR, DEFAULT_RELATIVE);
        store = nodeElement.getBooleanAttribute(STORE_ATTR, false);
        debug = nodeElement.getBooleanAttribute(ISDEBUG_ATTR, false);
        // No range check is made here. The editor treats this value as the index into its
        // simulation type list, so only 0, 1 and 2 map to an entry.
        simulationType = nodeElement.getIntAttribute(SIMTYPE_ATTR, SIMTYPE_TRANSIENT);
        isVisible = nodeElement.getBooleanAttribute(ISVISIBLE_ATTR, DEFAULT_ISVISIBLE);
        pollingTime = nodeElement.getDoubleAttribute(POLLING_TIME_ATTR, DEFAULT_POLLING_TIME);
    }

    /**
     * Returns the SimulationX model file
     * @return Returns the model file URI
     */
    public URI getModelFile() {
        // Null when no model has been set or loaded.
        return document;
    }

    /**
     * Sets the SimulationX model file
     * and invalidate the node.
     * 
     * @param model
     *          The model file
     */
    public void setModel(URI model) {
        // Unlike the other setters, changing the model invalidates the node.
        document = model;
        invalidate();
    }

    /**
     * Set the relative flag of this object
     * @param relative if true means that the models file are searched relatively to the workflow directory
     */
    public void setRelative(boolean relative) {
        // Unlike setModel, this does not invalidate the node.
        this.relative = relative;
    }

    /**
     * Returns if the file of the node are searched relatively to the workflow directory
     * @return Returns true if relative is true
     */
    public boolean isRelative() {
        return relative;
    }

    /**
     * Returns the visible flag
     * @return Returns true if isVisible is true
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Sets the visible flag
     * @param isVisible the new visible flag
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public File getIntrospectionFile() {
        // A new File is built on each call under the user data directory. Its existence is not
        // checked.
        return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }

    /**
     * Sets if the simulation process is in debug mode
     * @param use
     */
    public void setDebug(boolean use) {
        this.debug = use;
    }

    public void setStore(boolean use) {
        this.store = use;
    }

    /**
     * getSimulationType returns the simulation Type
     * @return simulationType
     * @see setSimulationType
     */
    public int getSimulationType() {
        return simulationType;
    }

    /**
     * setSimulationType sets the simulation Type
     * @param simulationType
     * @see getSimulationType
     */
    public void setSimulationType(int simulationType) {
        this.simulationType = simulationType;
    }

    /**
     * @return Returns if the simulation process is in debug mode
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @return Returns the store flag
     */
    public boolean isStore() {
        return store;
    }

    public double getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(double pollingTime) {
        this.pollingTime = pollingTime;
    }

    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        // The attribute is omitted rather than written as empty, so reloading keeps the document
        // null. Attribute names here must match those read by the XML constructor.
        if (document != null) {
            nodeElement.setStringAttribute(DOCUMENT_ATTR, document.toString());
        }

        nodeElement.setBooleanAttribute(RELATIVE_ATTR, relative);
        nodeElement.setBooleanAttribute(STORE_ATTR, store);
        nodeElement.setBooleanAttribute(ISDEBUG_ATTR, debug);
        nodeElement.setIntAttribute(SIMTYPE_ATTR, simulationType);
        nodeElement.setBooleanAttribute(ISVISIBLE_ATTR, isVisible);
        nodeElement.setDoubleAttribute(POLLING_TIME_ATTR, pollingTime);
        return nodeElement;
    }

    public void validate(LogicValidator validator) {
        super.validate(validator);

        //checking for the document file
        if (document != null) {
            checkFileExistance(document, validator, SimulationXGNodeEditor.DOCUMENT_LABEL);
        }

        //checking for valid variable names for simulationX
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
                if ((stringPort == null) || (stringPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_SIMULATIONX_PARAMETERS + ": " + node.getName(), this);
                } else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }

        //checking for valid variable names for simulationX
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if ((stringPort == null) || (stringPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_SIMULATIONX_PARAMETERS + ": " + node.getName(), this);
                } else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public ImageIcon getIcon(int iconSize) {
        // Any unlisted size falls back to the 24x24 icon, e.g. 32 returns ICON24.
        switch (iconSize) {
        case 16:
            return ICON16;
        case 24:
            return ICON24;
        case 36:
            return ICON36;
        case 48:
            return ICON48;
        default:
            return ICON24;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean acceptInputData(Class<?> dataType) {
        // Matching is by exact class. Integer, subclasses and primitive double.class are rejected.
        // Inputs accept String; outputs do not.
        return (dataType == Double.class) || (dataType == double[][].class) || (dataType == double[].class) || (dataType == String.class);
    }

    /**
     * {@inheritDoc}
     */
    public boolean acceptOutputData(Class<?> dataType) {
        return (dataType == Double.class) || (dataType == double[][].class) || (dataType == double[].class);
    }
}
