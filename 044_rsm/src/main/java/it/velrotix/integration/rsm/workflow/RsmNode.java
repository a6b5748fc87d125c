/*
 * Describes a workflow node that evaluates a response-surface function. It keeps the function's
 * file URI, the function name, the output variable name, the expected input count, a design-space
 * flag and the plugin class name. These settings round-trip through XML attributes. When a saved
 * node has no class attribute, the class is recovered by deserializing the function from its file.
 * validate checks the selected function, the file, the names and sizes on the input and output
 * ports, and the input count. The accept methods restrict links to Double or double[] inputs and a
 * single Double output.
 */
package it.velrotix.integration.rsm.workflow;

import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PluginClassResolverObjInputStream;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class RsmNode extends ExitApplicationNode {

    /**
     * Icons are looked up once per class through RsmNodeManager; getIcon chooses among them by
     * size.
     */
    public static final ImageIcon ICON16 = RsmNodeManager.getIcon("rsm.icon.16");
    public static final ImageIcon ICON24 = RsmNodeManager.getIcon("rsm.icon.24");
    public static final ImageIcon ICON36 = RsmNodeManager.getIcon("rsm.icon.36");
    public static final ImageIcon ICON48 = RsmNodeManager.getIcon("rsm.icon.48");

    public static final String RSM_FILE_ATTR = "rsmfile";
    public static final String RSM_FUNCTION_ATTR = "rsmFunction";
    public static final String NUMBER_OF_IN_ATTR = "numberOfInVar";
    public static final String OUT_VAR_NAME_ATTR = "outVar";
    public static final String RSM_FROM_DESIGN_SPACE_ATTR = "rsmFromDesignSpace";

    private static final String RSM_CLASS_ATTR = "rsmClass";
    
    public static final String MISSING_RSM_FUNCTION = RsmNodeManager.getString("rsm.error.missing.rsm.function");
    private static final String MISSING_RSM_PARAMETERS = RsmNodeManager.getString("rsm.error.parameter");
    private static final String WRONG_NUMBER_OF_INPUT_VARIABLES = RsmNodeManager.getString("rsm.error.parameter.wrong.input.variables");
    private static final String WRONG_SIZE_OF_INPUT_VECTOR = RsmNodeManager.getString("rsm.error.parameter.wrong.input.vector.size");

    private URI rsmFile = null;
    private int numberOfInVars = 0;
    private String rsmFunctionName = null;
    private String outputVarName = null;
    private boolean rsmFromDesignSpace = false;

    public static final String PREFIX = "Rsm";
    /**
     * Plugin class name of the RSM function, used by getLicensedFeatures to find the plugin
     * provider.
     */
    private String RSMClass;

    public RsmNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public RsmNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        // rsmFile has to be set before the class lookup below, because getRsmClassFromFile reads
        // it through getRsmFile.
        if (nodeElement.getStringAttribute(RSM_FILE_ATTR) != null) {
            rsmFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(RSM_FILE_ATTR));
        }
        rsmFunctionName = nodeElement.getStringAttribute(RSM_FUNCTION_ATTR);
        RSMClass = nodeElement.getStringAttribute(RSM_CLASS_ATTR);
        // Older XML without the class attribute falls back to reading the file. Any failure there,
        // including a missing file or an unknown class, becomes an IllegalArgumentException.
        if (RSMClass == null) {
            try {
                RSMClass = getRsmClassFromFile();
            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to load the RSMClass");
            }
        }
        outputVarName = nodeElement.getStringAttribute(OUT_VAR_NAME_ATTR);
        numberOfInVars = nodeElement.getIntAttribute(NUMBER_OF_IN_ATTR, 0);
        rsmFromDesignSpace = nodeElement.getBooleanAttribute(RSM_FROM_DESIGN_SPACE_ATTR, false);
    }

    /**
     * Resolves the stored URI to a local file through the node's URI handler. It deserializes a
     * single RsmFunction with plugin-aware class resolution and returns that function's plugin
     * class name. With no file set it returns null.
     */
    private String getRsmClassFromFile() throws IOException, ClassNotFoundException {
        RsmFunction function = null;
        if (getRsmFile() != null) {
            File rsmFile = getUriHandler().resolve(getRsmFile());
            FileInputStream fileIn = new FileInputStream(rsmFile);
            ObjectInputStream in = null;
            try {
                in = new PluginClassResolverObjInputStream(fileIn);
                function = (RsmFunction) in.readObject();
            } finally {
                // Both streams are closed even if readObject throws, and the object stream is
                // closed first.
                IOUtils.safeClose(in);
                IOUtils.safeClose(fileIn);
            }
        }

        if (function == null) {
            return null;
        }

        return function.getPlugInClassName();
    }
    public void setRsmFile(URI rsmFile) {
        this.rsmFile = rsmFile;
        // Unlike the other setters, a file change also invalidates the node.
        invalidate();
    }

    protected Connector createOtherOutputConnector() {
        return new Connector(this, false, 3, 1, 1,
                DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
    }

    public URI getRsmFile() {
        return rsmFile;
    }

    public void setRsmFromDesignSpace(boolean value) {
        this.rsmFromDesignSpace = value;
    }

    public boolean isRsmFromDesignSpace() {
        return this.rsmFromDesignSpace;
    }

    public void setNumberOfInVars(int numberOfInVars) {
        this.numberOfInVars = numberOfInVars;
    }

    public int getNumberOfInVars() {
        return numberOfInVars;
    }

    public void setOutName(String name) {
        this.outputVarName = name;
    }

    public String getOutName() {
        return outputVarName;
    }

    public void setFunctionName(String name) {
        this.rsmFunctionName = name;
    }

    public String getFunctionName() {
        return rsmFunctionName;
    }

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // A zero count is left out because the XML constructor defaults the missing attribute to
        // 0, so the round trip still gives 0.
        if (numberOfInVars != 0) {
            nodeElement.setIntAttribute(NUMBER_OF_IN_ATTR, numberOfInVars);
        }
        if (rsmFile != null) {
            nodeElement.setStringAttribute(RSM_FILE_ATTR, rsmFile.toString());
        }
        if (rsmFunctionName != null) {
            nodeElement.setStringAttribute(RSM_FUNCTION_ATTR, rsmFunctionName);
        }
        if (outputVarName != null) {
            nodeElement.setStringAttribute(OUT_VAR_NAME_ATTR, outputVarName);
        }
        if (getRSMClass() != null) {
            nodeElement.setStringAttribute(RSM_CLASS_ATTR, getRSMClass());
        }
        // The boolean is always written; the constructor defaults it to false when absent.
        nodeElement.setBooleanAttribute(RSM_FROM_DESIGN_SPACE_ATTR, rsmFromDesignSpace);
        return nodeElement;
    }

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        // check for rsm function selected
        if (rsmFunctionName == null) {
            validator.addLogicError(MISSING_RSM_FUNCTION, this);
        }
        // check for rsm file existance
        if (!rsmFromDesignSpace) {
            checkFileExistance(rsmFile, validator, "Rsm file");
        }
        // check for rsm input parameters naming
        ArrayList<Node> inNodes = getInNodes(getOtherInputConnector());
            
        for (Node node : inNodes) {
            if (node instanceof DataNode) {
                // Inputs are keyed by port group 1 and the source node's id. A data input needs a
                // port whose name is not blank.
                NamePort rsmPort = (NamePort) getPort(1, node.getIdObj());
                if (rsmPort == null || rsmPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_RSM_PARAMETERS + ": " + node.getName(), this);
                } 
            } 
            if (node instanceof VectorInputNode) {
                IntegrationPort rsmPort = (IntegrationPort) getPort(1, node.getIdObj());
                // The vector's first dimension must equal the port's "dimensions" attribute parsed
                // as an int. For example, a 5-element vector on a port whose attribute is "3"
                // reports WRONG_SIZE_OF_INPUT_VECTOR.
                if (rsmPort != null && ((VectorInputNode)(node)).getDimensionSize(0) != Integer.parseInt((String)rsmPort.getAttributes().get("dimensions"))) {
                    validator.addLogicError(WRONG_SIZE_OF_INPUT_VECTOR + " "+ node.getName(), this);
                }
            }
        }
        // The number of ports in group 1 must equal numberOfInVars. For example, 2 ports with
        // numberOfInVars 3 gives an error, and so does a new node with 0 vars and any port.
        if (getPorts(1).size() != getNumberOfVars()) {
            validator.addLogicError(WRONG_NUMBER_OF_INPUT_VARIABLES, this);
        }
        
        // check for rsm output parameter naming
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                // Output names are kept in port group 3, keyed by the target node's id.
                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_RSM_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }
    }

    private int getNumberOfVars() {
        return numberOfInVars;
    }

    public boolean acceptInputFile(FileNode fileNode) {
        return true;
    }

    public boolean acceptOutputFile(FileNode fileNode) {
        return false;
    }

    public boolean acceptInputData(Class<?> dataType) {
        // Accepts scalar inputs and vector inputs; the vector ones are checked against the port
        // dimensions in validate.
        return dataType == Double.class || dataType == double[].class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
        // Only one data output
        return dataType == Double.class && getOutNodes(getOtherOutputConnector()).size() < 1;
    }

    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16:
                return ICON16;
            case 24:
                return ICON24;
            case 36:
                return ICON36;
            case 48:
                return ICON48;
        }
        // Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon.
        return ICON24;
    }

    public void setRSMClass(String RSMClass) {
        this.RSMClass = RSMClass;
    }

    public String getRSMClass() {
        return RSMClass;
    }

    public ArrayList<String> getLicensedFeatures() {
        // Finds the plugin provider registered under RSMClass in the RSM library and builds a
        // single feature name from its plugin group.
        RSMPlugIn plugIn = (RSMPlugIn) PlugInLibraries.rsmLibrary.getPlugInProviderByClassName(RSMClass);
        ArrayList<String> features = new ArrayList<String>();
        String featureName = "mf_batch_" + plugIn.fpi_getPlugInGroup();
        features.add(featureName);
        return features;
    }
}
