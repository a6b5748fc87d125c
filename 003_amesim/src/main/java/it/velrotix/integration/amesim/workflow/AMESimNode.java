/*
 * A workflow node for an AMESim model run. It holds the model file, a flag for whether the model
 * is found by name among upstream file nodes, and a charset and line terminator. The XML
 * constructor reads back each attribute that toXMLElement writes, falling back to defaults when
 * one is absent. Driver scripts are placed per platform in the node's user-data or temp directory.
 * validate reports a missing model and unnamed parameter ports on data nodes linked through the
 * other input and output connectors.
 */
package it.velrotix.integration.amesim.workflow;

import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class AMESimNode extends ExitApplicationNode {

    public static final ImageIcon ICON16 = AMESimNodeManager.getIcon("amesim.icon.16");
    public static final ImageIcon ICON24 = AMESimNodeManager.getIcon("amesim.icon.24");
    public static final ImageIcon ICON36 = AMESimNodeManager.getIcon("amesim.icon.36");
    public static final ImageIcon ICON48 = AMESimNodeManager.getIcon("amesim.icon.48");

    private static final String MISSING_AMESIM_FILE = AMESimNodeManager.getString("amesim.error.model.file");
    private static final String MISSING_AMESIM_RELATIVE_FILE = AMESimNodeManager.getString("amesim.error.model.relative.file");
    private static final String MISSING_AMESIM_PARAMETERS = AMESimNodeManager.getString("amesim.error.parameter");

    public static final String PREFIX = "AMESim";

    public static final String AMESIM_FILE_NAME_WIN = "amesim.exe";
    public static final String AMESIM_FILE_NAME_UNIX = "AMESim";

    private static final String AMESIM_DRIVER_NAME_WIN = "amesimdriver.bat";
    private static final String AMESIM_DRIVER_NAME_UNIX = "amesimdriver.sh";

    public static final String AMESIM_DRIVER_UNIX = AMESimNodeManager.getString("amesim.driver.amesim.unix");
    public static final String AMESIM_DRIVER_WIN = AMESimNodeManager.getString("amesim.driver.amesim.win");

    public static final String AMEPILOT_FILE_NAME_WIN = "amepilot.exe";
    public static final String AMEPILOT_FILE_NAME_UNIX = "AMEPilot";

    private static final String AMEPILOT_DRIVER_NAME_WIN = "amepilotdriver.bat";
    private static final String AMEPILOT_DRIVER_NAME_UNIX = "amepilotdriver.sh";

    public static final String AMEPILOT_DRIVER_UNIX = AMESimNodeManager.getString("amesim.driver.amepilot.unix");
    public static final String AMEPILOT_DRIVER_WIN = AMESimNodeManager.getString("amesim.driver.amepilot.win");

    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String MODEL_ATTR = "model";
    public static final String RELATIVE_ATTR = "relative";

    private static final String CHARSET_NOT_SUPPORTED = AMESimNodeManager.getString("amesim.error.charset.unsupported");
    private static final String ILLEGAL_CHARSET = AMESimNodeManager.getString("amesim.error.charset.illegal");

    public static final String US_ASCII = "US-ASCII";

    /**
     * Stays null until setModel is called or the XML carries a model attribute, and validate
     * reports that as a missing model.
     */
    private File modelFile;
    private boolean isRelative = false;
    private String charset = US_ASCII;
    /**
     * Defaults to the platform line separator, mapped to a LineSeparator constant.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

    public AMESimNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public AMESimNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        // Only assigned when the attribute exists, so a node saved without a model reloads with a
        // null model file.
        if (nodeElement.getStringAttribute(MODEL_ATTR) != null) modelFile = new File(nodeElement.getStringAttribute(MODEL_ATTR));
        // Field initializers run before this body, so the fallback here is the platform default
        // from the field.
        termination = nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
        // Read as-is from the XML, without the support check that setCharset applies.
        charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
        isRelative = nodeElement.getBooleanAttribute(RELATIVE_ATTR, false);
    }

    /**
     * On Unix the executable flag is requested each time. If the file does not exist yet,
     * setExecutable just returns false and the flag is not set.
     */
    public File getCustomDriverFile() {
        if (ShellEnvironment.isWindowsSystem()) {
            return new File(getUsrDataDir(), AMEPILOT_DRIVER_NAME_WIN);
        } else {
            File driver = new File(getUsrDataDir(), AMEPILOT_DRIVER_NAME_UNIX);
            driver.setExecutable(true);
            return driver;
        }
    }

    /**
     * Same as the custom driver but placed in the temp directory, for AMEPilot.
     */
    public File getAMEPilotDriverFile() {
        if (ShellEnvironment.isWindowsSystem()) {
            return new File(getTempDir(), AMEPILOT_DRIVER_NAME_WIN);
        } else {
            File driver = new File(getTempDir(), AMEPILOT_DRIVER_NAME_UNIX);
            driver.setExecutable(true);
            return driver;
        }
    }

    /**
     * Same layout as the AMEPilot driver, with AMESim script names.
     */
    public File getAMESimDriverFile() {
        if (ShellEnvironment.isWindowsSystem()) {
            return new File(getTempDir(), AMESIM_DRIVER_NAME_WIN);
        } else {
            File driver = new File(getTempDir(), AMESIM_DRIVER_NAME_UNIX);
            driver.setExecutable(true);
            return driver;
        }
    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException for a malformed name, for example one
     * containing a space, and returns false for a well-formed but unknown one. Both become an
     * IllegalArgumentException with a localized message, and the field is left unchanged on
     * failure.
     */
    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    public boolean isRelative() {
        return isRelative;
    }

    public void setRelative(boolean isRelative) {
        this.isRelative = isRelative;
    }

    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    @Override
    public XMLElement toXMLElement() {
        final XMLElement nodeElement = super.toXMLElement();
        nodeElement.setAttribute(CHARSET_ATTR, getCharset());
        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
        nodeElement.setBooleanAttribute(RELATIVE_ATTR, isRelative());
        // An absolute path is stored in full, but a relative one keeps only its last element:
        // "models/a.ame" is saved as "a.ame", dropping the directory.
        if(modelFile != null) nodeElement.setStringAttribute(MODEL_ATTR, modelFile.isAbsolute() ? modelFile.getAbsolutePath() : modelFile.getName());
        return nodeElement;
    }

    public void setModel(File model) {
        this.modelFile = model;
        // Called after the change because validate's result depends on the model file.
        invalidate();
    }

    public File getModelFile() {
        return modelFile;
    }

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);

        if (modelFile == null) {
            validator.addLogicError(MISSING_AMESIM_FILE, this);
        } else {
            // An unreadable path or a directory gives the missing-file error first, so the
            // relative check only runs for a readable regular file.
            if (!modelFile.canRead() || !modelFile.isFile()) {
                validator.addLogicError(MISSING_AMESIM_FILE, this);
            }else if (isRelative() && !existsFile(modelFile)){
                validator.addLogicError(MISSING_AMESIM_RELATIVE_FILE,this);
            }
        }

        // Each data node feeding the other input connector needs a named port at index 1; outputs
        // use index 3 below. A null or blank name adds an error that carries the data node's name.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort)getPort(1, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_AMESIM_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }

        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort)getPort(3, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_AMESIM_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }
    }

    /**
     * Matches on the bare file name against the design files of every FileNode upstream, ignoring
     * directories, and stops at the first hit. For example, /work/a.ame matches the design file
     * "a.ame".
     */
    private boolean existsFile(File file) {
        for(Node inNode : getInNodes()) {
            if(inNode instanceof FileNode) {
                ArrayList<String> filesList = ((FileNode)inNode).getDesignFiles();
                for(String df : filesList) {
                    if(file.getName().equals(df)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Exact class comparison, so Integer or other numeric types are rejected and only Double data
     * can connect.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class;
    }

    /**
     * Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon. For example, 32 returns
     * ICON24.
     */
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
        default:
            return ICON24;
        }
    }
}
