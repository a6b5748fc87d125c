package it.velrotix.integration.lut.workflow;

import it.velrotix.integration.lut.workflow.library.LUTNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Representation of a single LUT. The node keeps the names, minima and maxima
 * of the variables of a table and the name of the table they come from.
 */
public class LUTNode extends ExitApplicationNode {
    
    /** 16 pixel icon representing a lut. */
    public static final ImageIcon ICON16 = LUTNodeManager.getIcon("lut.icon.16"); //$NON-NLS-1$
    
    /** 24 pixel icon representing a lut. */
    public static final ImageIcon ICON24 = LUTNodeManager.getIcon("lut.icon.24"); //$NON-NLS-1$
    
    /** 36 pixel icon representing a lut. */
    public static final ImageIcon ICON36 = LUTNodeManager.getIcon("lut.icon.36"); //$NON-NLS-1$
    
    /** 48 pixel icon representing a lut. */
    public static final ImageIcon ICON48 = LUTNodeManager.getIcon("lut.icon.48"); //$NON-NLS-1$
    /**
     * XML tag used to identify the variables names when saving/loading a
     * lut node.
     */
    public static final String VARS_TAG = "VARIABLES"; //$NON-NLS-1$
    /**
     * XML tag used to identify the variables minimum value when saving/loading
     * a lut node.
     */
    public static final String MIN_TAG = "MINIMA"; //$NON-NLS-1$
    /**
     * XML tag used to identify the variables maximum value when saving/loading
     * a lut node.
     */
    public static final String MAX_TAG = "MAXIMA"; //$NON-NLS-1$
    
    /**
     * XML attribute used to store the table name when saving/loading
     * a lut node.
     */
    public static final String TABLE_NAME_ATTR = "TABLE_NAME_ATTR"; //$NON-NLS-1$
    /** Attribute containing the category of each sample. */
    public static final String CATEGORY_LABEL = "<CATEGORY>"; //$NON-NLS-1$
    
    /** Attribute containing the match ratio. */
    public static final String MATCH_RATIO_LABEL = "<MATCH_RATIO>"; //$NON-NLS-1$
    
    /** Attribute containing the index of the matching category. */
    public static final String CATEGORY_ID_LABEL = "<CATEGORY INDEX>"; //$NON-NLS-1$
    
    /** Attribute containing the design ID of the perturbed point. */
    public static final String DESIGN_ID_LABEL = "<DESIGN ID>"; //$NON-NLS-1$

    /** Error message describing when a table is required and not set. */ 
    private static final String MISSING_TABLE = 
        LUTNodeManager.getString("lut.error.missing.table"); //$NON-NLS-1$
    /** Error message describing when the LUT parameter is not set. */
    private static final String MISSING_PARAM_NAME_ERROR = 
        LUTNodeManager.getString("lut.error.missing.parameter"); //$NON-NLS-1$
    /** 
     * Error message describing when the LUT parameter is not defined inside
     * the database. 
     */
    private static final String PARAM_NOT_DEFINED_ERROR = 
        LUTNodeManager.getString("lut.error.parameter.not.defined"); //$NON-NLS-1$
    
    /**
     * Port name that validate reports as a parameter not defined in the database.
     */
    public static final String NOT_DEFINED_LABEL = "<NOT DEFINED>"; //$NON-NLS-1$
    /** Name of the variables used as labels for the table columns. */
    private String[] variables;
    /** Minimum values for the variables. */
    private double[] minima;
    /** Maximum values for the variables. */
    private double[] maxima;
    
    /**
     * Null means no table has been chosen; validate then reports MISSING_TABLE, and toXMLElement
     * omits the attribute.
     */
    private String tableName;
    
    public static final String PREFIX = "LUT";
    
    /**
     * Creates a new lut node.
     * 
     * @param workflowGeometry the geometry of the workflow.
     * @param subsystem Id of the node for the default engine.
     * @param x x coordinate of this node in the workflow.
     * @param y y coordinate of this node in the workflow.
     * 
     */
    public LUTNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        // This constructor leaves the variables, minima, maxima and table name null until the
        // setters fill them in.
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }
    
    /**
     * Creates the lut node from an xml element.
     * 
     * @param workflowGeometry the geometry of the workflow.
     * @param nodeElement XML element representing the node.
     */
    public LUTNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        
        // A missing child element leaves the matching field null instead of failing.
        XMLElement inputVars = nodeElement.getChildByTagName(VARS_TAG);
        if (inputVars != null) {
            variables = inputVars.getStringVector(null);
        }
        XMLElement inputMin = nodeElement.getChildByTagName(MIN_TAG);
        if (inputMin != null) {
            minima = inputMin.getVector(null);
        }
        XMLElement inputMax = nodeElement.getChildByTagName(MAX_TAG);
        if (inputMax != null) {
            maxima = inputMax.getVector(null);
        }
        tableName = nodeElement.getStringAttribute(TABLE_NAME_ATTR);
    }
    
    /**
     * Sets the variables names.
     * 
     * @param names a set of names.
     */
    public void setVariablesName(String[] names) {
        // The array is stored as given, not copied, so later changes by the caller show up in the
        // node; the same holds for the other array setters.
        this.variables = names;
    }
    
    /**
     * Returns the names of the variables.
     * 
     * @return a set of names.
     */
    public String[] getVariablesName() {
        // Returns the stored array itself, so changes to it alter the node's state.
        return variables;
    }
    
    /**
     * Sets the minima for the variables in this lut. 
     * 
     * @param minima a set of values for the minima
     */
    public void setMinima(double[] minima) {
        // The minima, maxima and names are set independently, and this class does not check that
        // their lengths match.
        this.minima = minima;
    }
    
    /**
     * Returns the minima of the variables.
     * 
     * @return a set of minima.
     */
    public double[] getMinima() {
        return minima;
    }
    
    /**
     * Sets the maxima for the variables in this lut.
     * 
     * @param maxima a set of values for the maxima
     */
    public void setMaxima(double[] maxima) {
        this.maxima = maxima;
    }
    
    /**
     * Return the maxima of the variables.
     * 
     * @return a set of maxima.
     */
    public double[] getMaxima() {
        return maxima;
    }
    
    /**
     * sets the name of the table that should be loaded for this node.
     * 
     * @param tableName the name of the table that should be loaded.
     */
    public void setTableName( String tableName ) {
        this.tableName = tableName;
    }
    
    /**
     * Return the name of the table.
     * 
     * @return the name of the table.
     */
    public String getTableName() {
        return tableName;
    }
    
    /**
     * Extends the node xml version adding lut specific information.
     * 
     * @return xml representation of the node.
     * 
     * @see Node#toXMLElement()
     * @see #VARS_TAG
     * @see #MIN_TAG
     * @see #MAX_TAG
     */
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        
        // The three child elements are always written, even when their array is null, so a saved
        // node always carries these tags.
        XMLElement vars = new XMLElement(VARS_TAG); 
        if (variables != null) {
            vars.setVector(variables);
        }
        nodeElement.addChild(vars);
        
        XMLElement min = new XMLElement(MIN_TAG);
        if (minima != null) {
            min.setVector(minima);
        }
        nodeElement.addChild(min);
        
        XMLElement max = new XMLElement(MAX_TAG);
        if (maxima != null) {
            max.setVector(maxima);
        }
        nodeElement.addChild(max);
        // The table name attribute is written only when set, so a null name is saved as an absent
        // attribute.
        if (tableName != null) {
            nodeElement.setStringAttribute(TABLE_NAME_ATTR, tableName);
        }
        
        return nodeElement;
    }
    
    /**
     * Validate the lut node.
     * <p>
     * Additional controls:<br>
     * - check if the table name is set. <br>
     * - check if the varaible has the name set. <br>
     * - check if the parameter referenced by the nodes exists;
     * 
     * @param validator the logic validator to add errors.
     */
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        
        // Only null counts as missing, so an empty table name passes this check.
        if (tableName == null) {
            validator.addLogicError(MISSING_TABLE, this);
        }
        
        // Each input node is checked by its kind: a data node must have a usable data input port
        // (type 1), a file node adds no error here, and any other kind is reported as unsupported.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                // port type 1: data input port
                NamePort namePort = (NamePort)getPort(1, node.getIdObj());
                // A missing port and a blank or whitespace-only name both give the
                // missing-parameter error, which names the connected data node.
                if ((namePort == null) || namePort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_PARAM_NAME_ERROR + ": " + node.getName(), this); //$NON-NLS-1$
                } else {
                    // The comparison is exact and case-sensitive, and unlike the blank check above
                    // it does not trim, so only a name equal to NOT_DEFINED_LABEL is reported.
                    if (namePort.getName().equals(NOT_DEFINED_LABEL)) {
                        validator.addLogicError(PARAM_NOT_DEFINED_ERROR + ": " + node.getName(), this); //$NON-NLS-1$
                    }
                }
            } else if (node instanceof FileNode) {
                ; // ok
            } else {
                validator.addLogicError("Unsupported input node: " + node, this); //$NON-NLS-1$
            }
        }
        
        // Outputs follow the same rules as inputs, but read the data output port (type 3).
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                // port type 3: data output port
                NamePort namePort = (NamePort)getPort(3, node.getIdObj());
                if ((namePort == null) || namePort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_PARAM_NAME_ERROR + ": " + node.getName(), this); //$NON-NLS-1$
                } else {
                    if (namePort.getName().equals(NOT_DEFINED_LABEL)) {
                        validator.addLogicError(PARAM_NOT_DEFINED_ERROR + ": " + node.getName(), this); //$NON-NLS-1$
                    }
                }
            } else if (node instanceof FileNode) {
                ; // ok
            } else {
                validator.addLogicError("Unsupported output node: " + node, this); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Files cannot be connected to inputs.
     * 
     * @param fileNode a file node
     * 
     * @return false.
     * 
     * @see it.velrotix.workflow.Node#acceptInputFile(it.velrotix.procint.workflow.FileNode)
     */
    public boolean acceptInputFile(FileNode fileNode) {
        return false;
    }

    /**
     * Files cannot be connected to ouputs.
     * 
     * @param fileNode a file node
     * 
     * @return false.
     * 
     * @see it.velrotix.workflow.Node#acceptOutputFile(it.velrotix.procint.workflow.FileNode)
     */
    public boolean acceptOutputFile(FileNode fileNode) {
        return false;
    }
    
    /**
     * Accepts only double data.
     * 
     * @param dataType type of the data that can be connected in input.
     * 
     * @return true if the node can be put as input, false otherwise.
     * 
     * @see it.velrotix.workflow.Node#acceptInputData(java.lang.Class)
     */
    public boolean acceptInputData(Class<?> dataType) {
        // Only the boxed Double class matches; double.class is a different Class object and is
        // rejected.
        return dataType == Double.class;
    }

    /**
     * Accepts double and string data.
     * 
     * @param dataType type of the data that can be connected as output.
     * 
     * @return true if the node can be connected as output, false otherwise.
     * 
     * @see it.velrotix.workflow.Node#acceptOutputData(java.lang.Class)
     */
    public boolean acceptOutputData(Class<?> dataType) {
        // As with inputs, primitive double.class and char or other types are rejected; only Double
        // and String match.
        return dataType == Double.class || dataType == String.class; 
    }
    
    /**
     * Retrieve an icon which identifies the lut node.
     * 
     * The size parameter is only a hint: unsupported sizes return the
     * 24 pixel icon.
     *
     * @param iconSize the requested icon size, in pixels.
     *
     * @return the node icon.
     *
     * @see it.velrotix.workflow.Node#getIcon(int)
     */
    public ImageIcon getIcon(int iconSize) {
        // Any size other than 16, 24, 36 or 48 falls back to the 24 pixel icon, for example 32
        // gives ICON24.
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
}
