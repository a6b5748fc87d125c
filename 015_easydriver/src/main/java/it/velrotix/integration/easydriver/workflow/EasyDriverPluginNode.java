/*
 * Defines a workflow node for one EasyDriver plug-in type, built from an EasyDriverBean either
 * fresh or together with a saved XML element. Both constructors call readFromBean, which takes the
 * bean's file lists, charsets, tab sizes, rules and icon file into the node and then builds the
 * scaled icon set. validate checks that required input files come from upstream file nodes, that a
 * shell is available, that at least one driver script is installed, and that connected data nodes
 * have ports. toXMLElement writes a type key of the same form getNodeManager uses to look the
 * node's manager up again.
 */
package it.velrotix.integration.easydriver.workflow;

import it.velrotix.integration.easydriver.plugin.EasyDriverBean;
import it.velrotix.integration.easydriver.prop.EasyDriverPluginPort;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node base class for the EasyDriver plugins.
 */
public class EasyDriverPluginNode extends ExitApplicationNode {

    /**
     * Painted onto the node's 16-pixel icon by getPrefsIcon, in the same way as the add-vars and
     * link overlays.
     */
    public static final ImageIcon PREFS_OVERLAY_ICON =
            EasyDriverNodeManager.getIcon("easydriver.plugin.icon.prefs");

    private static final String MISSING_CMD =
            EasyDriverNodeManager.getString("easydriver.error.no.cmd");
    private static final String MISSING_SH =
            EasyDriverNodeManager.getString("easydriver.error.no.sh");
    private static final String ILLEGAL_VAR_NAME =
            EasyDriverNodeManager.getString("easydriver.error.illegal.name.iovar");
    private static final String MISSING_REPLACE_RULES =
            EasyDriverNodeManager.getString("easydriver.error.missing.replace.rules");

    private static final String DOS_CMD_LABEL =
            EasyDriverNodeManager.getString("easydriver.job.cmd");

    private static final String MISSING_FILE =
            EasyDriverNodeManager.getString("easydriver.error.missing.file");

    /**
     * Resolved once when the class loads; validate only warns, and only on Windows, when this is
     * null.
     */
    private static final File DOS_CMD = Resources.getGlobalFile(DOS_CMD_LABEL);

    private static final String MISSING_SCRIPT_FILE =
            EasyDriverNodeManager.getString("easydriver.error.missing.script");

    private static final String MISSING_VAR_NAME =
            EasyDriverNodeManager.getString("easydriver.error.missing.name.iovar");

    private static final String SH_SHELL_LABEL =
            EasyDriverNodeManager.getString("easydriver.job.sh");

    private static final String INVALID_PORT =
            EasyDriverNodeManager.getString("easydriver.plugin.error.invalidport");

    /**
     * Resolved once when the class loads; on Unix systems validate warns when this is null.
     */
    private static final File SH_SHELL =
            Resources.getGlobalFile(SH_SHELL_LABEL);

    /**
     * validate reports an error for any output port whose name is contained in this set.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>();

    // internal names
    public static final ImageIcon PLUGIN_DEFAULT_ICON48 =
            EasyDriverNodeManager.getIcon("easydriver.plugin.icon.48");
    public static final String HIGH = "HIGH";
    public static final String ABOVENORMAL = "ABOVENORMAL";
    public static final String NORMAL = "NORMAL";
    public static final String BELOWNORMAL = "BELOWNORMAL";
    public static final String LOW = "LOW";
    public static final ImageIcon ADD_VARS_OVERLAY_ICON =
            EasyDriverNodeManager.getIcon("easydriver.icon.addvars");
    public static final ImageIcon LINK_VARS_OVERLAY_ICON =
            EasyDriverNodeManager.getIcon("easydriver.icon.link");

    private static final String GRID_NOT_STARTED_ERROR =
            EasyDriverNodeManager.getString("easydriver.error.grid.started");
    private static final String NO_GRID_TASK_ERROR =
            EasyDriverNodeManager.getString("easydriver.plugin.error.grid.task.notfound");

    // icons
    private ImageIcon linkVarsIcon;
    private ImageIcon addVarsIcon = null;
    private ImageIcon prefsIcon = null;
    /**
     * Filled by readFromBean with putAll, so the node owns these maps; the getters hand out the
     * live maps, not copies.
     */
    private final Map<String, String> outFileNameList = new HashMap<String, String>();
    private final Map<String, String> inFileNameList = new HashMap<String, String>();
    private final Map<String, String> inputCharsetList = new HashMap<String, String>();
    private final Map<String, LineSeparator> inputLineSeparatorList = new HashMap<String, LineSeparator>();
    private final Map<String, String> outputCharsetList = new HashMap<String, String>();
    private final Map<String, Integer> inputTabList = new HashMap<String, Integer>();
    private final Map<String, Integer> outputTabList = new HashMap<String, Integer>();
    private final ArrayList<EasyDriverReplaceRuleListPort> inputReplaceRules =
            new ArrayList<EasyDriverReplaceRuleListPort>();
    /**
     * Unlike the maps above, this one is not final, and setOutputMiningRulesRulesMap can replace
     * it wholesale.
     */
    private Map<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesRulesMap = new HashMap<String, ArrayList<EasyDriverMiningRulePort>>();
    private File iconfile;

    private String nodeName;
    private String nodeDescriptor;

    /**
     * Holds the plug-in icon at 16, 24, 36 and 48 pixels, in that index order, as built by
     * initIcons and read by getIcon(int).
     */
    private ImageIcon[] icons;
    private Map<String, String> charsetMap;
    private Map<String, String> separatorMap;
    /**
     * Built lazily by getDriverFiles and cached after the first call.
     */
    private Map<String, File> drivers;
    private final EasyDriverBean bean;
    private String description;

    private HashMap<String, String> supportFiles;
    /**
     * Each value list holds comma-separated file names at index 0 and, at index 1, the label
     * validate puts into its missing-file error.
     */
    private HashMap<String, ArrayList<String>> inputFilesNodes;
    private HashMap<String, Integer> tailMap;

    // name of the icon file
    public static final String ICON_FILENAME = "edicon.gif";

    // subdirectory for scripts
    public static final String SCRIPTS_DIR = "scripts";
    // subdirectory for the input file template
    public static final String INPUTEMPLATE_DIR = "inputtemplate";
    // subdirectory for the output file template
    public static final String OUTPUTEMPLATE_DIR = "outputtemplate";
    // subdirectory for the support files
    public static final String SUPPORT_DIR = "supportfiles";
    // script element
    public static final String SCRIPTFILE_TAG = "SCRIPTFILE";
    // output file element
    public static final String OUTPUTFILE_TAG = "OUTPUTFILE";
    // input file element
    public static final String INPUTFILE_TAG = "INPUTFILE";
    // file name attribute
    public static final String FILE_NAME_ATTR = "filename";
    // script path attribute
    public static final String PATH_ATTR = "path";
    // charset attribute
    public static final String CHARSET_ATTR = "charset";
    // output tab size attribute
    public static final String TAB_SIZE_ATTR = "tabsize";
    // termination attribute
    public static final String TERMINATION_ATTR = "termination";
    // OS attribute
    public static final String OS_ATTR = "os";

    // internal names for the scripts
    private static final String ED_WIN_SCRIPT = "winScript.bat";
    private static final String ED_UNIX_SCRIPT = "linuxScript.sh";
    private static final String ED_MAC_SCRIPT = "macScript.sh";

    // =========================================================================
    // constructor
    // =========================================================================

    /**
     * Creates and initializes a new EasyDriverPluginNode instance on target.
     * 
     * @param workflowGeometry the workflowGeometry target
     * @param subsystem the subsystem as defined in the IntegrationLibrary
     * @param x x position
     * @param y y position
     * @param bean data instance with node details
     */
    public EasyDriverPluginNode(WorkflowGeometry workflowGeometry,
            final int subsystem, final int x, final int y,
            final EasyDriverBean bean) {

        // The bean must be non-null, since its node name is read before anything else runs.
        super(workflowGeometry, bean.getNodeName(), subsystem, x, y);

        // readFromBean works on its parameter, so it can run before the bean field is assigned.
        readFromBean(bean);
        // Only this constructor turns grid use on; the XML constructor does not call it.
        setUseGrid(true);

        //set the bean;
        this.bean = bean;
    }

    /**
     * Creates a new EasyDriverPluginNode by reading its data from xml
     * representation.
     * 
     * @param workflowGeometry the target WorkflowGeometry
     * @param nodeElement the xml representation of this node
     * @param bean data instance with node details
     * @throws IllegalArgumentException if the xml representation is not valid
     */
    public EasyDriverPluginNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement, EasyDriverBean bean)
            throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        readFromBean(bean);
        this.bean = bean;
        // A description stored in the XML overrides the bean's, which readFromBean set; a null or
        // empty value falls back to the bean's description.
        description = nodeElement.getStringAttribute("description");
        if (description == null || description.isEmpty()) description = bean.getDescription();
    }

    @Override
    public IntegrationNodeManager getNodeManager() {
        // The lookup key is the class name, a dot and the plug-in's node name, the same form
        // toXMLElement writes as the type attribute.
        return (IntegrationNodeManager) workflowGeometry.getNodeLibrary()
                .getNodeManager(this.getClass().getName() + "." + getNodeName());
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getDescriptorName() {
        return nodeDescriptor;
    }

    // =========================================================================
    // Acceptable Data Types
    // =========================================================================
    public boolean acceptInputData(Class<?> dataType) {
        // Input and output accept the same four types: Double, double[], double[][] and String.
        return dataType == Double.class || dataType == double[].class
                || dataType == double[][].class || dataType == String.class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
        return dataType == Double.class || dataType == double[][].class
                || dataType == double[].class || dataType == String.class;
    }

    private static ImageIcon resizeImage(ImageIcon icon, int size) {
        // Scales to a square of the given size, so a non-square image loses its aspect ratio.
        Image newImage =
                icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH);
        return new ImageIcon(newImage);
    }

    /**
     * Any exception, such as a null file, falls back to the default 48-pixel icon scaled to the
     * requested size.
     */
    public static ImageIcon getIcon(File icon, int size) {

        try {
            URL iconURL = icon.toURI().toURL();
            return resizeImage(new ImageIcon(iconURL), size);

        } catch (Exception e) {
            return resizeImage(PLUGIN_DEFAULT_ICON48, size);
        }
    }

    /**
     * Only 16, 24, 36 and 48 map to the plug-in's own icons; any other size, such as 32, returns
     * the unscaled default icon instead.
     */
    public ImageIcon getIcon(int size) {
        switch (size) {
            case 16:
                return icons[0];
            case 24:
                return icons[1];
            case 36:
                return icons[2];
            case 48:
                return icons[3];
            default:
                return PLUGIN_DEFAULT_ICON48;
        }
    }

    public ImageIcon getAddVarsIcon() {
        // The icon is cached per node, so each plug-in type draws its overlay on its own icon.
        if (addVarsIcon == null) {
            // Built once on first request and reused afterwards.
            addVarsIcon = getIcon(getIcon(16), ADD_VARS_OVERLAY_ICON);
        }
        return addVarsIcon;
    }

    public ImageIcon getLinkVarsIcon() {
        if (linkVarsIcon == null) {
            linkVarsIcon = getIcon(getIcon(16), LINK_VARS_OVERLAY_ICON);
        }
        return linkVarsIcon;
    }

    public ImageIcon getPrefsIcon() {
        if (prefsIcon == null) {
            prefsIcon = getIcon(getIcon(16), PREFS_OVERLAY_ICON);
        }
        return prefsIcon;
    }

    private ImageIcon getIcon(Icon baseIcon, Icon overlayIcon) {

        BufferedImage bufferedImage = null;
        // The canvas is 24×24 and starts transparent. The 16-pixel base is painted at the origin
        // and the overlay at (8,8), so the overlay fills the lower-right 16×16 corner and anything
        // larger is clipped.
        bufferedImage =
                new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
        baseIcon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
        overlayIcon.paintIcon(null, bufferedImage.getGraphics(), 8, 8);
        return new ImageIcon(bufferedImage);

    }

    private void readFromBean(EasyDriverBean bean) {

        // These five fields keep whatever objects the bean's getters return. The file-name,
        // charset, tab and rule data below are instead copied entry by entry into the node's own
        // collections.
        this.supportFiles = bean.getSupportFiles();
        this.inputFilesNodes = bean.getInputFilesNodes();
        this.charsetMap = bean.getScriptCharsetMap();
        this.separatorMap = bean.getScriptSeparatorMap();
        this.tailMap = bean.getOutputTailMap();
        this.description = bean.getDescription();
        this.nodeName = bean.getNodeName();
        this.nodeDescriptor = bean.getNodeDescriptor();
        this.outFileNameList.putAll(bean.getOutFileNameList());
        this.outputCharsetList.putAll(bean.getOutputCharsetList());
        this.outputTabList.putAll(bean.getOutputTabList());

        this.inFileNameList.putAll(bean.getInFileNameList());
        this.inputCharsetList.putAll(bean.getInputCharsetList());
        this.inputTabList.putAll(bean.getInputTabList());
        this.inputReplaceRules.addAll(bean.getInputReplaceRules());
        this.outputMiningRulesRulesMap.putAll(bean.getOutputMiningRulesMap());

        this.iconfile = bean.getIconFile();
        // Must follow the iconfile assignment, because initIcons reads that field.
        initIcons();
    }

    /**
     * LinkedHashMap keeps the order windows, unix, mac. The paths come from getUsrDataDir() at the
     * first call and are not rebuilt later.
     */
    public Map<String, File> getDriverFiles() {
        if (this.drivers == null) {
            this.drivers = new LinkedHashMap<String, File>();
            File scriptsDir = new File(getUsrDataDir(), SCRIPTS_DIR);
            this.drivers.put("windows", new File(
                    scriptsDir, ED_WIN_SCRIPT));
            this.drivers.put("unix", new File(
                    scriptsDir, ED_UNIX_SCRIPT));
            this.drivers.put("mac", new File(
                    scriptsDir, ED_MAC_SCRIPT));
        }
        return this.drivers;
    }

    private void initIcons() {
        ImageIcon original = PLUGIN_DEFAULT_ICON48;
        try {
            // A null icon file throws here; the catch then keeps the default icon.
            URL imageURL = iconfile.toURI().toURL();
            original = new ImageIcon(imageURL);
        } catch (Exception e) {
            // set default icon
        }

        // Every size is scaled from the same original, whether that is the plug-in image or the
        // default.
        this.icons = new ImageIcon[4];

        this.icons[0] = resizeImage(original, 16);
        this.icons[1] = resizeImage(original, 24);
        this.icons[2] = resizeImage(original, 36);
        this.icons[3] = resizeImage(original, 48);
    }

    /**
     * Matches only by file name against the design files of every connected FileNode, so
     * /any/dir/in.txt matches a design file "in.txt".
     */
    private boolean existsFile(File file) {
        for (Node inNode : getInNodes()) {
            if (inNode instanceof FileNode) {
                ArrayList<String> filesList =
                        ((FileNode) inNode).getDesignFiles();
                for (String df : filesList) {
                    if (file.getName().equals(df)) return true;
                }
            }
        }
        return false;
    }

    // =========================================================================
    // logic validation
    // =========================================================================
    @Override
    public void validate(LogicValidator validator) {

        // Parent validation runs first, and its errors go to the same validator.
        super.validate(validator);

        // Only nodes on the other input connector are checked below for replace-rule ports.
        ArrayList<Node> inNodes = getInNodes(getOtherInputConnector());
        for (String nodeName: inputFilesNodes.keySet()) {
            ArrayList<String> entry = inputFilesNodes.get(nodeName);
            if (!entry.isEmpty()) {
                // Names are split on commas without trimming. For example, "a.dat, b.dat" yields
                // "a.dat" and " b.dat", and each must match a design file exactly.
                String[] fileNames = entry.get(0).split(",");
                // check files required in the input of this node
                for (int i = 0; i< fileNames.length; i++)
                {
                    // Only the file's name matters to existsFile; the user data directory prefix
                    // does not take part in the match.
                    File f = new File(getUsrDataDir(), fileNames[i]);
                    if (!existsFile(f)) {
                        validator.addLogicError(MISSING_FILE + " " + entry.get(1) +
                            " " + f.getName(), this);
                    }
                }
            }
        }

        // check shell node
        if (ShellEnvironment.isWindowsSystem() && (DOS_CMD == null)) {
            // The Windows check comes first, so the Unix check runs only when the system is not
            // reported as Windows.
            validator.addLogicWarning(MISSING_CMD, this);
        } else if (ShellEnvironment.isUnixSystem() && (SH_SHELL == null)) {
            validator.addLogicWarning(MISSING_SH, this);
        }

        // check scripts files: the job takes them from the installed plug-in's scripts folder
        boolean scriptFound = false;
        // Only the driver file names are reused, resolved under the bean's user data directory.
        // One script existing for any OS is enough, whatever system validate runs on.
        for (File driver : getDriverFiles().values()) {
            if (new File(new File(bean.getUsrDataDir(), SCRIPTS_DIR), driver.getName()).isFile()) scriptFound = true;
        }
        if (!scriptFound) {
            validator.addLogicError(MISSING_SCRIPT_FILE, this);
        }

        // check input and output naming
        // an input can be connected to many nodes and every node can have
        // different words
        for (Node node : inNodes) {
            // check existance
            if (node instanceof DataNode) {
                // Port slot 1, keyed by the upstream node's id, holds that data node's replace
                // rules; when it is absent, an error names the node.
                EasyDriverPluginPort port = (EasyDriverPluginPort) getPort(1, node.getIdObj());
                if (port == null)
                    validator.addLogicError(MISSING_REPLACE_RULES + ": " +
                            node.getName(), this);
            }
        }

        ArrayList<Node> outNodes = getOutNodes(getOtherOutputConnector());

        for (Node node : outNodes) {
            // check existence of the variable's names
            if (node instanceof DataNode) {
                // Port slot 3, keyed by the downstream node's id, holds the output variable name;
                // continue skips the reserved-word check when no port exists.
                EasyDriverPluginPort port = (EasyDriverPluginPort) getPort(3, node.getIdObj());
                if (port == null) {
                    // MISSING_VAR_NAME is used as a format string that takes this node's name.
                    validator.addLogicError(String.format(MISSING_VAR_NAME, getName()) + ": " +
                            node.getName(), this);
                    continue;
                }

                // check for reserved words
                if (RESERVED_WORDS.contains(port.getName()))
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + port.getName(),
                            this);

            }

        }
    }

    // =========================================================================
    // get the file names
    // =========================================================================

    public Map<String, String> getInFileNameList() {
        // The returned map is the node's own, so a caller's changes alter what this node holds.
        return inFileNameList;
    }

    public Map<String, String> getOutFileNameList() {
        return outFileNameList;
    }

    public ArrayList<EasyDriverReplaceRuleListPort> getInputReplaceRules() {
        return inputReplaceRules;
    }

    public Map<String, String> getInputCharsetList() {
        return inputCharsetList;
    }

    public Map<String, String> getOutputCharsetList() {
        return outputCharsetList;
    }

    public Map<String, Integer> getInputTabList() {
        return inputTabList;
    }

    public Map<String, ArrayList<EasyDriverMiningRulePort>> getOutputMiningRulesRulesMap() {
        return this.outputMiningRulesRulesMap;
    }

    /**
     * Stores the given map itself; later changes made through either reference are seen by both.
     */
    public void setOutputMiningRulesRulesMap(Map<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesRulesMap) {
        this.outputMiningRulesRulesMap = outputMiningRulesRulesMap;
    }

    public void setSupportFiles(HashMap<String, String> supportFiles) {
        this.supportFiles = supportFiles;
    }

    public HashMap<String, String> getSupportFiles() {
        return supportFiles;
    }

    public HashMap<String, Integer> getTailMap() {
        return tailMap;
    }

    public void setTailMap(HashMap<String, Integer> outputTails) {
        this.tailMap = outputTails;
    }

    // =========================================================================
    // file persistence
    // =========================================================================
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // Writes the same class-name-dot-node-name key that getNodeManager builds, so a saved node
        // can be matched to its plug-in.
        nodeElement.setStringAttribute("type",
                EasyDriverPluginNode.class.getName() + "." + bean.getNodeName());
        // A null description is saved as an empty string, which the XML constructor treats as
        // missing and replaces with the bean's description.
        nodeElement.setStringAttribute("description", this.getDescription() == null ? "" : this.getDescription());
        return nodeElement;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }



}
