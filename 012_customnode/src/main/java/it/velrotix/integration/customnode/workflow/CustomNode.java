/*
 * A workflow node whose behaviour is supplied by a CustomLibraryHandler: its name, icons, allowed
 * operating systems, per-OS scripts and support files, and its list of custom parameters. Both
 * constructors take the parameter list from the handler; the XML constructor then fills each
 * parameter from an attribute named with the "customparameter_" prefix, and toXMLElement writes
 * the values back under the same names together with the model file and a type string. validate
 * reports OS mismatches, missing files and unmapped data-node connections. The XSD schemas are
 * copied from classpath resources into the temp directory the first time they are requested and
 * reused afterwards.
 */
package it.velrotix.integration.customnode.workflow;

import it.velrotix.integration.customnode.CustomNodeUtils;
import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;
import it.velrotix.integration.customnode.plugin.CustomLibraryHandler;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.customnode.workflow.swing.CustomGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Most queries are delegated to the handler given at construction; getNodeManager looks the
 * manager up under the same class-name-plus-node-name key that toXMLElement writes as the type
 * attribute.
 */
public class CustomNode extends ExitApplicationNode {

    /**
     * Used as a format string in validate, with its placeholder filled by getValidOSString.
     */
    private static final String ILLEGAL_OS_ERROR = CustomNodeManager.getString("customnode.error.illegal.os");
    /**
     * validate appends ": " and the offending data node's name to this message.
     */
    private static final String MISSING_VARIABLE_ERROR = CustomNodeManager.getString("customnode.error.variable.missing");
    private static final String WINDOWS_OS_LABEL = CustomNodeManager.getString("customnode.label.os.windows");
    private static final String LINUX_OS_LABEL = CustomNodeManager.getString("customnode.label.os.linux");
    private static final String MAC_OS_LABEL = CustomNodeManager.getString("customnode.label.os.mac");
    private static final ImageIcon PREFS_OVERLAY_ICON = CustomNodeManager.getIcon("customnode.icon.prefs");
    private static final ImageIcon EDIT_OVERLAY_ICON = CustomNodeManager.getIcon("customnode.icon.edit");
    private static final ImageIcon DOC_OVERLAY_ICON = CustomNodeManager.getIcon("customnode.icon.doc");
    /**
     * The file name the run schema gets inside the temp directory; the resource path it is copied
     * from is RUN_SCHEMA_XSD.
     */
    public static final String RUN_SCHEMA_XSD_NAME = "mf_run.xsd";
    public static final String INTRO_SCHEMA_XSD_NAME = "mf_intro.xsd";
    public static final String RUN_SCHEMA_XSD = CustomNodeManager.getString("customnode.xsd.run");
    public static final String INTRO_SCHEMA_XSD =
            CustomNodeManager.getString("customnode.xsd.intro");
    private static final String MODEL_FILE_ATTR = "modelfile";
    public static final String ADDITIONAL_MODEL_FILE_ATTR_PREFIX = "additionalmodelfile_";
    /**
     * Combined with each parameter's name to form its XML attribute, for example a parameter named
     * "mesh" is stored as "customparameter_mesh".
     */
    public static final String CUSTOM_PARAMETER_ATTR_PREFIX = "customparameter_";
    /**
     * Stays null unless set or read from XML; a null value is left out of the saved XML.
     */
    private URI modelFile;
    private CustomLibraryHandler customNodeHandler;
    /**
     * Each overlay icon is built once from this node's own icon.
     */
    private ImageIcon prefsIcon = null;
    private ImageIcon editIcon = null;
    private ImageIcon addVarsIcon = null;
    private ImageIcon linkVarsIcon = null;
    /**
     * Taken from the handler in both constructors and read and written in the same order by the
     * XML constructor and toXMLElement.
     */
    private List<CustomParameter> customParameters;
    /**
     * Built lazily and cached, like the other overlay icons.
     */
    private ImageIcon docIcon;

    public CustomNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y,
            CustomLibraryHandler customNodeHandler) {
        // The handler's node name is upper-cased before being passed to the superclass, so
        // "mesher" becomes "MESHER".
        super(workflowGeometry, customNodeHandler.getNodeName().toUpperCase(), subsystem, x, y);
        this.customNodeHandler = customNodeHandler;
        this.customParameters = customNodeHandler.getCustomParameters();
        // Grid use is enabled or disabled by the handler's grid flag.
        setUseGrid(isGridEnabled());
    }

    /**
     * Creates the node from its saved XML element.
     * @param workflowGeometry
     * @param nodeElement
     * @param customNodeHandler
     * @throws java.lang.IllegalArgumentException
     */
    public CustomNode(WorkflowGeometry workflowGeometry,
            XMLElement nodeElement,
            CustomLibraryHandler customNodeHandler) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        this.customNodeHandler = customNodeHandler;
        // The model file is parsed only when the attribute exists, so older saves without it keep
        // a null model file.
        if (nodeElement.getStringAttribute(MODEL_FILE_ATTR) != null) {
            modelFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(MODEL_FILE_ATTR));
        }
        this.customParameters = customNodeHandler.getCustomParameters();
        for (CustomParameter customParameter : customParameters) {
            // A missing attribute yields null, which is handed to setStringValue unchanged.
            String customParameterStringValue =
                    nodeElement.getStringAttribute(CUSTOM_PARAMETER_ATTR_PREFIX + customParameter.getName());
            customParameter.setStringValue(customParameterStringValue);
        }
    }

    /**
     * Every data type is accepted on both input and output.
     */
    public boolean acceptInputData(Class dataType) {
        return true;
    }

    public boolean acceptOutputData(Class dataType) {
        return true;
    }

    public double getIndex() {
        return 110;
    }

    public URI getModelFile() {
        return modelFile;
    }

    public void setModelFile(URI modelFile) {
        this.modelFile = modelFile;
    }

    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // The type string is the class name plus the node name, for example
        // "it.velrotix.integration.customnode.workflow.CustomNode.mesher", which is the same key
        // getNodeManager uses.
        nodeElement.setStringAttribute("type",
                CustomNode.class.getName() + "." + customNodeHandler.getNodeName());
        if (getModelFile() != null) {
            nodeElement.setStringAttribute(MODEL_FILE_ATTR, getModelFile().toString());
        }

        for (CustomParameter customParameter : customParameters) {
            nodeElement.setAttribute(CUSTOM_PARAMETER_ATTR_PREFIX + customParameter.getName(),
                    customParameter.getStringValue());
        }
        return nodeElement;
    }

    public void validate(LogicValidator validator) {
        super.validate(validator);
        // The OS check applies only when the grid system is not in use, and a mismatch is a
        // warning rather than an error.
        if (!this.useGridSystem() && !isValidOS()) {
            validator.addLogicWarning(String.format(ILLEGAL_OS_ERROR, getValidOSString()), this);
        }
        // The model file is checked only when the handler declares it required.
        if (customNodeHandler.isModelRequired()) {
            checkFileExistance(modelFile, validator, CustomGNodeEditor.MODEL_FILE_LABEL);
        }

        for (CustomParameter customParameter : getCustomParameters()) {
            if (customParameter instanceof FileURICustomParameter) {
                FileURICustomParameter fileUriCustomParameter = (FileURICustomParameter) customParameter;
                // An optional file parameter with no value is skipped; mandatory ones, and
                // optional ones that have a value, are checked for existence.
                if (!fileUriCustomParameter.isMandatory() && fileUriCustomParameter.getValue() == null) {
                    continue;
                }
                checkFileExistance(fileUriCustomParameter.getValue(), validator,
                        customParameter.getLabel());
            }
        }

        // Every DataNode wired to the other input connector must have a port found by getPort with
        // 1 and the node's id; if none is found, an error naming that node is added.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                Port stringPort = getPort(1, node.getIdObj());
                if (stringPort == null) {
                    validator.addLogicError(MISSING_VARIABLE_ERROR + ": " + node.getName(), this);
                }
            }
        }

        // The same check is made for DataNodes on the other output connector, looking the port up
        // with 3.
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                Port stringPort = getPort(3, node.getIdObj());
                if (stringPort == null) {
                    validator.addLogicError(MISSING_VARIABLE_ERROR + ": " + node.getName(), this);
                }
            }
        }
    }

    public ImageIcon getIcon(int size) {
        // Sizes 16, 24, 36 and 48 map to the matching handler icon; any other size falls back to
        // the 24 pixel icon. A null handler icon is replaced by the library default of that size.
        switch (size) {
            case 16:
                return customNodeHandler.getIcon16() == null ? CustomLibraryHandler.DEFAULT_ICON16 : (ImageIcon) customNodeHandler.getIcon16();
            case 24:
                return customNodeHandler.getIcon24() == null ? CustomLibraryHandler.DEFAULT_ICON24 : (ImageIcon) customNodeHandler.getIcon24();
            case 36:
                return customNodeHandler.getIcon36() == null ? CustomLibraryHandler.DEFAULT_ICON36 : (ImageIcon) customNodeHandler.getIcon36();
            case 48:
                return customNodeHandler.getIcon48() == null ? CustomLibraryHandler.DEFAULT_ICON48 : (ImageIcon) customNodeHandler.getIcon48();
            default:
                return customNodeHandler.getIcon24() == null ? CustomLibraryHandler.DEFAULT_ICON24 : (ImageIcon) customNodeHandler.getIcon24();
        }
    }

    /**
     * Composed once from the 16 pixel icon and cached, so later changes to the handler's icon are
     * not reflected.
     */
    public ImageIcon getPrefsIcon() {
        if (prefsIcon == null) {
            prefsIcon = getIcon(getIcon(16), PREFS_OVERLAY_ICON);
        }
        return prefsIcon;
    }

    public ImageIcon getEditIcon() {
        if (editIcon == null) {
            editIcon = getIcon(getIcon(16), EDIT_OVERLAY_ICON);
        }
        return editIcon;
    }

    public ImageIcon getDocumentationIcon() {
        if (docIcon == null) {
            docIcon = getIcon(getIcon(16), DOC_OVERLAY_ICON);
        }
        return docIcon;
    }

    /**
     * Draws the base icon at the top-left of a 24 by 24 ABGR image and the overlay offset by 8
     * pixels in each direction, so a 16 pixel overlay covers the bottom-right corner.
     */
    private ImageIcon getIcon(Icon baseIcon, Icon overlayIcon) {
        BufferedImage bufferedImage = null;

        bufferedImage =
                new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
        baseIcon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
        overlayIcon.paintIcon(null, bufferedImage.getGraphics(), 8, 8);

        return new ImageIcon(bufferedImage);
    }

    /**
     * Joins the labels of the enabled systems with ", ". With Windows and Mac enabled, this gives
     * WINDOWS_OS_LABEL + ", " + MAC_OS_LABEL; with none enabled, it gives an empty string.
     */
    public String getValidOSString() {
        StringBuffer buffer = new StringBuffer();
        if (customNodeHandler.isWindowsEnabled()) {
            buffer.append(WINDOWS_OS_LABEL);
        }
        if (customNodeHandler.isUnixEnabled()) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(LINUX_OS_LABEL);
        }
        if (customNodeHandler.isMacosEnabled()) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(MAC_OS_LABEL);
        }
        return buffer.toString();
    }

    /**
     * The current system is tested as Windows, then Unix, then Mac, and the first match decides;
     * an unrecognised system is never valid.
     */
    public boolean isValidOS() {
        if (ShellEnvironment.isWindowsSystem()) {
            return customNodeHandler.isWindowsEnabled();
        } else if (ShellEnvironment.isUnixSystem()) {
            return customNodeHandler.isUnixEnabled();
        } else if (ShellEnvironment.isMacSystem()) {
            return customNodeHandler.isMacosEnabled();
        } else {
            return false;
        }
    }

    public boolean isModelRequired() {
        return customNodeHandler.isModelRequired();
    }

    public String getNodeName() {
        return customNodeHandler.getNodeName();
    }

    public String getDescriptorName() {
        return customNodeHandler.getCompositeName();
    }

    public String getDescription() {
        return customNodeHandler.getDescription();
    }

    public boolean isGridEnabled() {
        return customNodeHandler.isGridEnabled();
    }

    /**
     * Chosen by the running system, unlike the intro and run scripts, which take the OS family as
     * an argument; returns null on an unrecognised system.
     */
    public File getEditScriptFile() {
        if (ShellEnvironment.isWindowsSystem()) {
            return customNodeHandler.getEditScriptFileWin();
        }
        if (ShellEnvironment.isUnixSystem()) {
            return customNodeHandler.getEditScriptFileLinux();
        }
        if (ShellEnvironment.isMacSystem()) {
            return customNodeHandler.getEditScriptFileMac();
        }
        return null;
    }

    /**
     * Returns null for any family other than WIN, UNIX or MAC.
     */
    public File getIntroScriptFile(OSUtils.OSFamily osType) {
        if (osType == OSUtils.OSFamily.WIN) {
            return customNodeHandler.getIntroScriptFileWin();
        }
        if (osType == OSUtils.OSFamily.UNIX) {
            return customNodeHandler.getIntroScriptFileLinux();
        }
        if (osType == OSUtils.OSFamily.MAC) {
            return customNodeHandler.getIntroScriptFileMac();
        }
        return null;
    }

    public File getRunScriptFile(OSUtils.OSFamily osType) {
        if (osType == OSUtils.OSFamily.WIN) {
            return customNodeHandler.getRunScriptFileWin();
        }
        if (osType == OSUtils.OSFamily.UNIX) {
            return customNodeHandler.getRunScriptFileLinux();
        }
        if (osType == OSUtils.OSFamily.MAC) {
            return customNodeHandler.getRunScriptFileMac();
        }
        return null;
    }

    /**
     * Returns the handler's list for the family, or null for any other family value.
     */
    public LinkedList<File> getSupportFiles(OSUtils.OSFamily osType) {
        if (osType == OSUtils.OSFamily.WIN) {
            return customNodeHandler.getSupportFilesWin();
        }
        if (osType == OSUtils.OSFamily.UNIX) {
            return customNodeHandler.getSupportFilesLinux();
        }
        if (osType == OSUtils.OSFamily.MAC) {
            return customNodeHandler.getSupportFilesMac();
        }
        return null;
    }

    public File getRunSchemaXSD() {
        // The schema lives at a fixed name in the temp directory, so every call returns the same
        // path and later calls reuse the file written by the first.
        File xsdSchema = new File(getTempDir(), RUN_SCHEMA_XSD_NAME);
        getXSDSchema(xsdSchema, RUN_SCHEMA_XSD);
        return xsdSchema;
    }

    public File getIntroSchemaXSD() {
        File xsdSchema = new File(getTempDir(), INTRO_SCHEMA_XSD_NAME);
        getXSDSchema(xsdSchema, INTRO_SCHEMA_XSD);
        return xsdSchema;
    }

    /**
     * Synchronized on this node so two calls cannot write the same file at once; the file is
     * written only when it cannot already be read.
     */
    private synchronized void getXSDSchema(File xsdSchema, String resourceString) {
        try {
            if (!xsdSchema.canRead()) {
                IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceString),
                        xsdSchema);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers still receive the File even if it was
            // never written.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public CustomNodeUtils getPreferences() {
        // The preferences object of the node manager is cast to CustomNodeUtils.
        return ((CustomNodeUtils) getNodeManager().getPreferences());
    }

    public IntegrationNodeManager getNodeManager() {
        // The manager is looked up by this class name plus "." plus the handler's node name.
        return ((IntegrationNodeManager) workflowGeometry.getNodeLibrary().getNodeManager(getClass().getName() +
                "." + getNodeName()));
    }

    public List<CustomParameter> getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(List<CustomParameter> customParameters) {
        this.customParameters = customParameters;
    }

    public File getDocumentationFile() {
        return customNodeHandler.getDocumentationFile();
    }
}
