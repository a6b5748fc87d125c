/*
 * Holds the configuration of a workflow node built around three per-OS driver scripts, input
 * template files filled from upstream data nodes, and output files mined into downstream data
 * nodes. Each input data node gets an EasyDriverReplaceRuleListPort on port type 1, and each
 * output data node gets an EasyDriverMiningRulePort on port type 3; both are keyed by the data
 * node's id. Per-file settings such as charset, tab size, line termination and tail live in
 * parallel maps keyed by file name. The XML constructor fills those maps and toXMLElement writes
 * them back, with the file name acting as the join key between them. Template editors push changes
 * in through saveInputModels and saveOutputModels, and validate runs four checks that report every
 * problem to a LogicValidator.
 */
package it.velrotix.integration.easydriver.workflow;

import it.velrotix.integration.easydriver.EasyDriverUtils;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.replacerule.InputTemplateModel;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class EasyDriverNode extends ExitApplicationNode {

    /**
     * Icons are loaded once per class from the node manager's resources; getIcon(int) picks among
     * the four sizes and getPrefsIcon overlays PREFS_OVERLAY_ICON.
     */
    public static final ImageIcon DEFAULT_ICON16 = EasyDriverNodeManager.getIcon("easydriver.icon.16");
    public static final ImageIcon DEFAULT_ICON24 = EasyDriverNodeManager.getIcon("easydriver.icon.24");
    public static final ImageIcon DEFAULT_ICON36 = EasyDriverNodeManager.getIcon("easydriver.icon.36");
    public static final ImageIcon DEFAULT_ICON48 = EasyDriverNodeManager.getIcon("easydriver.icon.48");
    public static final ImageIcon PREFS_OVERLAY_ICON = EasyDriverNodeManager.getIcon("easydriver.icon.prefs");

    /**
     * Name of the subdirectory of the user data directory where getDriverFiles looks for the three
     * driver scripts.
     */
    public static final String SCRIPTS_DIR = "scripts";
    public static final String INPUTEMPLATE_DIR = "inputtemplate";
    public static final String OUTPUTEMPLATE_DIR = "outputtemplate";
    public static final String SUPPORT_DIR = "supportfiles";
    public static final String KEEP_ALIVE_ATTR = "keepalive";

    /**
     * Child element names written by toXMLElement and read back by the XML constructor, one
     * element per file.
     */
    public static final String SCRIPTFILE_TAG = "SCRIPTFILE";
    public static final String OUTPUTFILE_TAG = "OUTPUTFILE";
    public static final String INPUTFILE_TAG = "INPUTFILE";
    public static final String SUPPORT_FILE_TAG = "SUPPORTFILE";

    public static final String TAIL_ATTR = "tail";
    public static final String FILE_NAME_ATTR = "filename";
    public static final String PATH_ATTR = "path";
    public static final String CHARSET_ATTR = "charset";
    public static final String TAB_SIZE_ATTR = "tabsize";
    public static final String TERMINATION_ATTR = "termination";
    public static final String OS_ATTR = "os";

    /**
     * Output variable names found in this set are rejected by validateRules with ILLEGAL_VAR_NAME.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<>();
    private static final String MISSING_SCRIPT_FILE =
            EasyDriverNodeManager.getString("easydriver.error.missing.script");
    private static final String MISSING_VAR_NAME =
            EasyDriverNodeManager.getString("easydriver.error.missing.name.iovar");
    private static final String MISSING_CMD =
            EasyDriverNodeManager.getString("easydriver.error.no.cmd");
    private static final String MISSING_SH =
            EasyDriverNodeManager.getString("easydriver.error.no.sh");
    private static final String ILLEGAL_VAR_NAME =
            EasyDriverNodeManager.getString("easydriver.error.illegal.name.iovar");
    private static final String MISSING_REPLACE_RULES =
            EasyDriverNodeManager.getString("easydriver.error.missing.replace.rules");
    private static final String MISSING_SUPPORT_FILE =
            EasyDriverNodeManager.getString("easydriver.error.missing.support.files");
    /**
     * Message strings are resolved once, when the class loads, from the node manager's bundle; the
     * support-file message is used as a String.format template taking the missing path.
     */
    private static final String GRID_NOT_STARTED_ERROR =
            EasyDriverNodeManager.getString("easydriver.error.grid.started");
    private static final String NO_GRID_TASK_ERROR =
            EasyDriverNodeManager.getString("easydriver.error.grid.task.notfound");
    private static final String DOS_CMD_LABEL = EasyDriverNodeManager.getString("easydriver.job.cmd");
    /**
     * Resolved once from a global resource label; validateShellEnv treats null as "no command
     * interpreter on this system".
     */
    private static final File DOS_CMD = Resources.getGlobalFile(DOS_CMD_LABEL);
    private static final String SH_SHELL_LABEL = EasyDriverNodeManager.getString("easydriver.job.sh");
    private static final File SH_SHELL = Resources.getGlobalFile(SH_SHELL_LABEL);
    /**
     * File names inside SCRIPTS_DIR for the windows, unix and mac entries of getDriverFiles.
     */
    private static final String ED_WIN_SCRIPT = "winScript.bat";
    private static final String ED_UNIX_SCRIPT = "linuxScript.sh";
    private static final String ED_MAC_SCRIPT = "macScript.sh";

    private static final String PREFIX = "EasyDriver";
    /**
     * Static, so the composed preferences icon is built by the first caller and then shared by
     * every instance.
     */
    private static ImageIcon prefsIcon = null;

    /**
     * Input template file names, with each name used as both key and value; LinkedHashMap keeps
     * insertion order so toXMLElement writes INPUTFILE children in the order they were added.
     */
    private Map<String, String> inFileNameMap = new LinkedHashMap<>();
    private Map<String, String> inputCharsetMap = new HashMap<>();
    private Map<String, Integer> inputTabMap = new HashMap<>();
    private Map<String, String> inputSeparatorMap = new HashMap<>();

    /**
     * Number of tail lines per output file, keyed by the same names as outFileNameMap;
     * toXMLElement unboxes each entry, so every output file name needs a value here.
     */
    private HashMap<String, Integer> tailMap = new LinkedHashMap<>();
    private HashMap<String, String> outFileNameMap = new LinkedHashMap<>();
    private Map<String, String> outputCharsetMap = new HashMap<>();
    private Map<String, Integer> outputTabMap = new HashMap<>();
    private Map<String, String> outputSeparatorMap = new HashMap<>();
    /**
     * Script settings are keyed by the script's bare file name (for example linuxScript.sh),
     * because toXMLElement writes that name as PATH_ATTR and the constructor reads it back as the
     * key.
     */
    private Map<String, String> scriptCharsetMap = new HashMap<>();
    private Map<String, Integer> scriptTabMap = new HashMap<>();
    private Map<String, String> scriptSeparatorMap = new HashMap<>();
    /**
     * Support file name mapped to its path; validateSupportFiles checks each path exists on disk.
     */
    private HashMap<String, String> supportFiles = new HashMap<>();
    /**
     * FileNode inputs by node name, rebuilt by validate and added to again by validateRules.
     */
    private HashMap<String, Node> fileNodeList = new HashMap<>();
    /**
     * Built lazily by getDriverFiles; null until its first call.
     */
    private Map<String, File> drivers;
    private String description;

    private static final Logger LOGGER = Logger.getLogger(EasyDriverNode.class.getName());

    /**
     * Creates a fresh node on the canvas with the EasyDriver prefix and grid use switched on.
     */
    public EasyDriverNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
        setUseGrid(true);
    }

    /**
     * Rebuilds a node from its saved XML element. The path attribute of each child becomes the key
     * in the per-file maps; a missing charset falls back to the JVM default charset.
     */
    public EasyDriverNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        description = nodeElement.getStringAttribute("description");

        // An OUTPUTFILE child fills outFileNameMap, tailMap and the three output settings maps
        // under the same path key, so they stay aligned for toXMLElement.
        for (XMLElement outputFile: nodeElement.getChildrenByTagName(OUTPUTFILE_TAG)) {
            String fileName = outputFile.getStringAttribute(PATH_ATTR);
            outFileNameMap.put(fileName, fileName);
            tailMap.put(fileName, outputFile.getIntAttribute(TAIL_ATTR));
            String charsetName = outputFile.getStringAttribute(CHARSET_ATTR,
                    Charset.defaultCharset().name());
            outputCharsetMap.put(fileName, charsetName);
            outputTabMap.put(fileName, outputFile.getIntAttribute(TAB_SIZE_ATTR));
            outputSeparatorMap.put(fileName, outputFile.getStringAttribute(TERMINATION_ATTR));
        }

        for (XMLElement inputFile: nodeElement.getChildrenByTagName(INPUTFILE_TAG)) {
            String fileName = inputFile.getStringAttribute(PATH_ATTR);
            inFileNameMap.put(fileName, fileName);
            String charsetName = inputFile.getStringAttribute(CHARSET_ATTR,
                    Charset.defaultCharset().name());
            inputCharsetMap.put(fileName, charsetName);
            inputTabMap.put(fileName, inputFile.getIntAttribute(TAB_SIZE_ATTR));
            inputSeparatorMap.put(fileName, inputFile.getStringAttribute(TERMINATION_ATTR));
        }

        // SCRIPTFILE children restore only charset and termination; scriptTabMap is not filled
        // from XML, and the os attribute is not read here.
        for (XMLElement scriptFile: nodeElement.getChildrenByTagName(SCRIPTFILE_TAG)) {
            String fileName = scriptFile.getStringAttribute(PATH_ATTR);
            String charsetName = scriptFile.getStringAttribute(CHARSET_ATTR,
                    Charset.defaultCharset().name());
            scriptCharsetMap.put(fileName, charsetName);
            scriptSeparatorMap.put(fileName, scriptFile.getStringAttribute(TERMINATION_ATTR));
        }

        // Support files are keyed by their filename attribute, unlike the other elements, which
        // are keyed by path; a repeated name keeps the last path read.
        for (XMLElement supportFileElement: nodeElement.getChildrenByTagName(SUPPORT_FILE_TAG)) {
            String supportName = supportFileElement.getStringAttribute(FILE_NAME_ATTR);
            String supportPath = supportFileElement.getStringAttribute(PATH_ATTR);

            supportFiles.put(supportName, supportPath);

        }
    }

    /**
     * Collects only the DataNode instances wired to the other input connector, in connection
     * order; FileNode and other inputs are skipped.
     */
    public Collection<DataNode> getInputNodes() {
        ArrayList<DataNode> dataNodes = new ArrayList<>();
        for (Node inNode: getInNodes(this.getOtherInputConnector())) {
            if (inNode instanceof DataNode) {
                dataNodes.add((DataNode) inNode);
            }
        }

        return dataNodes;
    }

    // port type 1 holds the input (replace rule) ports, port type 3 the output (mining rule) ports
    public Map<DataNode, MiningRule> getMiningRules() {
        HashMap<DataNode, MiningRule> variables = new HashMap<>();

        for (Node node: getOutNodes(this.getOtherOutputConnector())) {
            EasyDriverMiningRulePort port = (EasyDriverMiningRulePort)
                    getPort(3, node.getIdObj());
            if (node instanceof DataNode) {
                if (port == null) {
                    variables.put((DataNode) node, null);
                } else {
                    variables.put((DataNode) node, port.getMiningRule());
                }
            }
        }
        return variables;
    }

    /**
     * Same filter as getInputNodes, applied to the other output connector.
     */
    public Collection<DataNode> getOutputNodes() {
        ArrayList<DataNode> dataNodes = new ArrayList<>();
        for (Node outNode: getOutNodes(this.getOtherOutputConnector())) {
            if (outNode instanceof DataNode) {
                dataNodes.add((DataNode) outNode);
            }
        }
        return dataNodes;
    }

    /**
     * Maps each replace rule port on type 1 to the id of the node it is attached to; ports of any
     * other class are ignored.
     */
    public Map<Port, Integer> getInputPortsId() {
        HashMap<Port, Integer> portsId = new HashMap<>();
        for (Port port: getPorts(1)) {
            if (port instanceof EasyDriverReplaceRuleListPort) {
                Integer nodeId = getPortMappedNode(1, port);
                portsId.put(port, nodeId);
            }
        }
        return portsId;
    }

    /**
     * Unlike getInputPortsId, this walks every type-1 port regardless of class and casts each
     * mapped node to DataNode.
     */
    public Map<Integer, DataNode> getInputNodesId() {
        HashMap<Integer, DataNode> nodesId = new HashMap<>();
        for (Port port: getPorts(1)) {
            Integer nodeId = getPortMappedNode(1, port);
            DataNode dataNode = (DataNode) workflowGeometry.getNode(nodeId);
            nodesId.put(nodeId, dataNode);
        }

        return nodesId;
    }

    /**
     * Type-3 counterpart of getInputPortsId, limited to EasyDriverMiningRulePort instances.
     */
    public Map<Port, Integer> getOutputPortsId() {
        HashMap<Port, Integer> portsId = new HashMap<>();
        for (Port port: getPorts(3)) {
            if (port instanceof EasyDriverMiningRulePort) {
                Integer nodeId = getPortMappedNode(3, port);
                portsId.put(port, nodeId);
            }
        }
        return portsId;
    }

    /**
     * Looks up the node for each type-3 port id through the workflow geometry; two ports mapped to
     * the same id yield one entry.
     */
    public Map<Integer, DataNode> getOutputNodesId() {
        HashMap<Integer, DataNode> nodesId = new HashMap<>();
        for (Port port: getPorts(3)) {
            Integer nodeId = getPortMappedNode(3, port);
            DataNode dataNode = (DataNode) workflowGeometry.getNode(nodeId);
            nodesId.put(nodeId, dataNode);
        }

        return nodesId;
    }

    /**
     * Replaces the input side with the given templates. It first drops every replace rule port
     * from the collection returned by getPorts(1). Then, for each template file and each of its
     * variables, it finds the data node whose name matches the variable and merges that variable's
     * rules in through addReplaceRules.
     */
    public void saveInputModels(Map<String, InputTemplateModel> templates) {

        inFileNameMap.clear();
        Collection<Port> ports = getPorts(1);
        ArrayList<Port> removedPorts = new ArrayList<>();
        for (Port port: ports) {
            if (port instanceof EasyDriverReplaceRuleListPort) {
                removedPorts.add(port);
            }
        }
        // Matching ports are gathered first and removed afterwards, so the collection is not
        // changed while it is being iterated.
        ports.removeAll(removedPorts);

        for (String filename: templates.keySet()) {
            inFileNameMap.put(filename, filename);
            InputTemplateModel model = templates.get(filename);

            for (InputTemplateVariable inputTemplateVariable: model.getVariables()) {
                List<ReplaceRule> rules = inputTemplateVariable.getRules();
                DataNode dataNode = (DataNode)
                        getWorkflowGeometry().getNodeFromName(inputTemplateVariable.getName());
                addReplaceRules(dataNode, rules, filename);
            }
        }
    }

    /**
     * Rebuilds only the two file name lists; ports, rules and the charset, tab and separator maps
     * are left unchanged.
     */
    public void saveFilesLists(Map <String, InputTemplateModel> inTempl, Map <String, OutputTemplateModel> outTempl) {
        inFileNameMap.clear();
        for (String fileName: inTempl.keySet()) {
            inFileNameMap.put(fileName, fileName);
        }
        outFileNameMap.clear();
        for (String fileName: outTempl.keySet()) {
            outFileNameMap.put(fileName, fileName);
        }
    }

    /**
     * Replaces the output side with the given templates. Every mining rule port on type 3 is
     * dropped, then a new port is built for each variable that has a mining rule, after the
     * template file name has been stamped on that rule.
     */
    public void saveOutputModels(Map<String, OutputTemplateModel> templates) {

        outFileNameMap.clear();

        Collection<Port> ports = getPorts(3);
        ArrayList<Port> removedPorts = new ArrayList<>();
        for (Port port: ports) {
            if (port instanceof EasyDriverMiningRulePort) {
                removedPorts.add(port);
            }
        }
        ports.removeAll(removedPorts);

        for (String fileName: templates.keySet()) {
            outFileNameMap.put(fileName, fileName);
            OutputTemplateModel model = templates.get(fileName);

            for (OutputTemplateModel.OutputTemplateVariable variable: model.getVariables()) {
                MiningRule miningRule = variable.getMiningRule();
                if (miningRule != null) {
                    miningRule.setFilename(fileName);
                    // The port constructor can throw ClassNotFoundException; it is logged at
                    // SEVERE and that variable gets no new port, while the loop carries on with
                    // the rest.
                    try {
                        EasyDriverMiningRulePort port = new EasyDriverMiningRulePort(miningRule,
                                fileName, variable.getName());
                        DataNode dataNode = (DataNode) getWorkflowGeometry().
                                getNodeFromName(variable.getName());
                        addPort(3, dataNode.getIdObj(), port);
                    } catch (ClassNotFoundException e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                } else {
                    // A variable without a mining rule re-adds whatever port is currently mapped
                    // to its data node on type 3.
                    DataNode dataNode = (DataNode) getWorkflowGeometry().getNodeFromName(variable.getName());
                    EasyDriverMiningRulePort port = (EasyDriverMiningRulePort)
                            getPort(3, dataNode.getIdObj());
                    addPort(3, dataNode.getIdObj(), port);
                }
            }
        }
    }

    public double getIndex() {
        return 1.1e2;
    }

    /**
     * Accepts scalars, one- and two-dimensional double arrays and strings; acceptOutputData lists
     * the same four types.
     */
    public boolean acceptInputData(Class dataType) {
        return (dataType == Double.class) || (dataType == double[].class)
                || (dataType == double[][].class) || (dataType == String.class);
    }

    public boolean acceptOutputData(Class dataType) {
        return (dataType == Double.class) || (dataType == double[][].class)
                || (dataType == double[].class) || (dataType == String.class);
    }

    /**
     * Extends the base element with a description attribute (empty when null) and one child each
     * for input files, executable driver scripts, support files and output files, in that order.
     */
    @Override
    public XMLElement toXMLElement() {

        XMLElement nodeElement = super.toXMLElement();
        nodeElement.setStringAttribute("description", getDescription() == null ? "" : getDescription());

        for (String fileName: inFileNameMap.keySet()) {
            XMLElement fileInput = new XMLElement();
            if (fileName != null) {
                fileInput.setName(INPUTFILE_TAG);
                fileInput.setStringAttribute(FILE_NAME_ATTR, inFileNameMap.get(fileName));
                fileInput.setStringAttribute(PATH_ATTR, fileName);
                fileInput.setStringAttribute(CHARSET_ATTR, inputCharsetMap.get(fileName));
                // setIntAttribute takes an int, so the Integer from inputTabMap is unboxed; each
                // input file name must therefore have a tab size entry.
                fileInput.setIntAttribute(TAB_SIZE_ATTR, inputTabMap.get(fileName));
                fileInput.setStringAttribute(TERMINATION_ATTR, inputSeparatorMap.get(fileName));
                nodeElement.addChild(fileInput);
            }
        }

        // Only scripts for which File.canExecute is true are written; a script file that does not
        // exist is not executable and so is left out.
        for (String os: getDriverFiles().keySet()) {
            XMLElement fileScript = new XMLElement();
            File file = getDriverFiles().get(os);
            if (file.canExecute()) {
                String fileName = file.getName();
                fileScript.setName(SCRIPTFILE_TAG);
                fileScript.setStringAttribute(FILE_NAME_ATTR, fileName);
                fileScript.setStringAttribute(PATH_ATTR, fileName);
                String charset = Charset.defaultCharset().name();
                if (scriptCharsetMap.get(fileName) != null) {
                    charset = scriptCharsetMap.get(fileName);
                }
                fileScript.setStringAttribute(CHARSET_ATTR, charset);
                // An explicit termination from scriptSeparatorMap wins. Otherwise the os key picks
                // DOS, UNIX or MAC, and any other key falls back to the platform default line
                // separator.
                if (scriptSeparatorMap.get(fileName) != null) {
                    fileScript.setStringAttribute(TERMINATION_ATTR, scriptSeparatorMap.get(fileName));
                } else {
                    if (os.equals("windows")) {
                        fileScript.setStringAttribute(TERMINATION_ATTR, LineSeparator.DOS.getLabel());
                    } else if (os.equals("unix")) {
                        fileScript.setStringAttribute(TERMINATION_ATTR, LineSeparator.UNIX.getLabel());
                    } else if (os.equals("mac")) {
                        fileScript.setStringAttribute(TERMINATION_ATTR, LineSeparator.MAC.getLabel());
                    } else {
                        fileScript.setStringAttribute(TERMINATION_ATTR,
                                LineSeparator.getDefaultLineSeparator().getLabel());
                    }
                }
                fileScript.setStringAttribute(OS_ATTR, os);
                nodeElement.addChild(fileScript);
            }
        }

        for (String supportFilename: supportFiles.keySet()) {
            XMLElement supportFileElement = new XMLElement();
            String supportFilePah = supportFiles.get(supportFilename);
            supportFileElement.setName(SUPPORT_FILE_TAG);
            supportFileElement.setStringAttribute(FILE_NAME_ATTR, supportFilename);
            supportFileElement.setStringAttribute(PATH_ATTR, supportFilePah);

            nodeElement.addChild(supportFileElement);
        }


        // Writes each output file with its tail, charset, tab size and termination; tailMap and
        // outputTabMap are unboxed, so each output file name needs entries in both.
        for (String fileName: outFileNameMap.keySet()) {
            XMLElement fileOutput = new XMLElement();
            if (fileName != null) {
                fileOutput.setName(OUTPUTFILE_TAG);
                fileOutput.setStringAttribute(FILE_NAME_ATTR, outFileNameMap.get(fileName));
                fileOutput.setIntAttribute(TAIL_ATTR, tailMap.get(fileName));
                fileOutput.setStringAttribute(PATH_ATTR, fileName);
                fileOutput.setStringAttribute(CHARSET_ATTR, outputCharsetMap.get(fileName));
                fileOutput.setIntAttribute(TAIL_ATTR, tailMap.get(fileName));
                fileOutput.setIntAttribute(TAB_SIZE_ATTR, outputTabMap.get(fileName));
                fileOutput.setStringAttribute(TERMINATION_ATTR, outputSeparatorMap.get(fileName));

                nodeElement.addChild(fileOutput);
            }
        }

        return nodeElement;
    }

    /**
     * Reports a warning, not an error, when the interpreter for the current system is missing:
     * DOS_CMD is checked on Windows and SH_SHELL on Unix. Any other system passes.
     */
    public boolean validateShellEnv(LogicValidator validator) {
        if (ShellEnvironment.isWindowsSystem() && DOS_CMD == null) {
            if (validator != null) {
                validator.addLogicWarning(MISSING_CMD, this);
            }
            return false;
        } else if (ShellEnvironment.isUnixSystem() && SH_SHELL == null) {
            if (validator != null) {
                validator.addLogicWarning(MISSING_SH, this);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the combined byte length of the driver scripts rather than each one. File.length
     * returns 0 for a missing file, so if the windows script is 120 bytes and the others are
     * absent, the total is 120 and the check passes. Only when all three are empty or missing is
     * MISSING_SCRIPT_FILE reported.
     */
    public boolean validateDriver(LogicValidator validator) {
        long size = 0;
        Map<String, File> driversFiles = getDriverFiles();
        if (driversFiles.size() == 0) {
            if (validator != null) {
                validator.addLogicError(MISSING_SCRIPT_FILE, this);
            }
            return false;
        } else {
            for (String driverName: driversFiles.keySet()) {
                File driverFile = driversFiles.get(driverName);
                if (driverFile != null) {
                    size += driverFile.length();
                }
            }
            if (size <= 0) {
                if (validator != null) {
                    validator.addLogicError(MISSING_SCRIPT_FILE, this);
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Checks every support path instead of stopping at the first miss, so the validator gets one
     * error per missing file.
     */
    public boolean validateSupportFiles(LogicValidator validator) {
        boolean error = false;
        for (String s: getSupportFiles().values()) {
            File f = new File(s);
            if (!f.exists()) {
                if (validator != null) {
                    validator.addLogicError(String.format(MISSING_SUPPORT_FILE, s), this);
                }
                error = true;
            }
        }
        return !error;
    }

    /**
     * Every input DataNode must already have a replace rule port, and every output DataNode must
     * have a mining rule port whose name is not reserved. Each failure adds its own error, so one
     * call can report several problems.
     */
    public boolean validateRules(LogicValidator validator) {
        boolean isValid = true;
        ArrayList<Node> inNodes = getInNodes(getOtherInputConnector());
        for (Node node: inNodes) {
            if (node instanceof DataNode) {
                EasyDriverReplaceRuleListPort port =
                        (EasyDriverReplaceRuleListPort) getPort(1, node.getIdObj());
                if (port == null) {
                    if (validator != null) {
                        validator.addLogicError(MISSING_REPLACE_RULES + ": " + node.getName(), this);
                    }
                    isValid = false;
                }
            } else if (node instanceof FileNode) {
                // Input FileNodes are recorded by name as a side effect of the check.
                fileNodeList.put(node.getName(), node);
            }
        }

        ArrayList<Node> outNodes = getOutNodes(getOtherOutputConnector());
        for (Node node : outNodes) {
            if (node instanceof DataNode) {
                EasyDriverMiningRulePort port =
                        (EasyDriverMiningRulePort) getPort(3, node.getIdObj());
                if (port == null) {
                    if (validator != null) {
                        validator.addLogicError(String.format(MISSING_VAR_NAME, getName()) + ": " + node.getName(),
                                this);
                    }
                    isValid = false;
                } else if (RESERVED_WORDS.contains(port.getName())) {
                    if (validator != null) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": " + port.getName(), this);
                    }
                    isValid = false;
                }
            }
        }
        
        return isValid;
    }

    /**
     * Resets fileNodeList to the current input FileNodes, then runs all four checks without
     * short-circuiting, so shell, script, support-file and rule problems are all reported in a
     * single pass.
     */
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        fileNodeList = new HashMap<>();
        ArrayList<Node> inNodes = getInNodes(getOtherInputConnector());
        for (Node node : inNodes) {
            if (node instanceof FileNode) {
                fileNodeList.put(node.getName(), node);
            }
        }

        validateShellEnv(validator);
        validateDriver(validator);
        validateSupportFiles(validator);
        validateRules(validator);
    }

    /**
     * The three paths are fixed at first call from the user data directory at that moment; later
     * calls return the same map. Insertion order windows, unix, mac drives the order of SCRIPTFILE
     * children in toXMLElement.
     */
    public Map<String, File> getDriverFiles() {
        if (drivers == null) {
            drivers = new LinkedHashMap<>();
            File scriptsDir = new File(getUsrDataDir(), SCRIPTS_DIR);
            drivers.put("windows", new File(scriptsDir, ED_WIN_SCRIPT));
            drivers.put("unix", new File(scriptsDir, ED_UNIX_SCRIPT));
            drivers.put("mac", new File(scriptsDir, ED_MAC_SCRIPT));
        }
        return drivers;
    }

    /**
     * Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
     */
    public ImageIcon getIcon(int size) {

        Icon icon;
        switch (size) {
            case 16:
                icon = DEFAULT_ICON16;
                break;
            case 24:
                icon = DEFAULT_ICON24;
                break;
            case 36:
                icon = DEFAULT_ICON36;
                break;
            case 48:
                icon = DEFAULT_ICON48;
                break;
            default:
                icon = DEFAULT_ICON24;
                break;
        }
        return (ImageIcon) icon;
    }

    public ImageIcon getPrefsIcon() {
        if (prefsIcon == null) {
            prefsIcon = getIcon(getIcon(16), PREFS_OVERLAY_ICON);
        }
        return prefsIcon;
    }

    /**
     * Paints the base icon at the origin of a 24x24 ABGR image and the overlay offset by 8 pixels
     * on both axes, so a 16-pixel overlay fills the lower-right area up to the image edge.
     */
    private ImageIcon getIcon(Icon baseIcon, Icon overlayIcon) {
        BufferedImage bufferedImage = new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
        baseIcon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
        overlayIcon.paintIcon(null, bufferedImage.getGraphics(), 8, 8);
        return new ImageIcon(bufferedImage);
    }

    /**
     * Casts whatever preferences object the node manager returns to EasyDriverUtils.
     */
    public EasyDriverUtils getPreferences() {
        return (EasyDriverUtils) getNodeManager().getPreferences();
    }

    public Map<String, String> getScriptCharsetMap() {
        return scriptCharsetMap;
    }

    public void setScriptCharsetMap(Map<String, String> charsetMap) {
        this.scriptCharsetMap = charsetMap;
    }

    public Map<String, Integer> getScriptTabMap() {
        return scriptTabMap;
    }

    public void setScriptTabMap(Map<String, Integer> scriptTabMap) {
        this.scriptTabMap = scriptTabMap;
    }

    public Map<String, String> getScriptSeparatorMap() {
        return scriptSeparatorMap;
    }

    public void setScriptSeparatorMap(Map<String, String> separatorMap) {
        this.scriptSeparatorMap = separatorMap;
    }

    public Map<String, String> getOutFileNameMap() {
        return outFileNameMap;
    }

    public void setTailMap(HashMap<String, Integer> tailMap) {
        this.tailMap = tailMap;
    }

    public HashMap<String, Integer> getTailMap() {
        return tailMap;
    }

    public Map<String, String> getOutputCharsetMap() {
        return outputCharsetMap;
    }

    public void setOutputCharsetMap(Map<String, String> charsetMap) {
        this.outputCharsetMap = charsetMap;
    }

    public Map<String, Integer> getOutputTabMap() {
        return outputTabMap;
    }

    public void setOutputTabMap(Map<String, Integer> outputTabMap) {
        this.outputTabMap = outputTabMap;
    }

    public Map<String, String> getOutputSeparatorMap() {
        return outputSeparatorMap;
    }

    public void setOutputSeparatorMap(Map<String, String> separatorMap) {
        this.outputSeparatorMap = separatorMap;
    }

    public Map<String, String> getInFileNameMap() {
        return inFileNameMap;
    }

    public Map<String, String> getInputCharsetMap() {
        return inputCharsetMap;
    }

    public void setInputCharsetMap(Map<String, String> charsetMap) {
        this.inputCharsetMap = charsetMap;
    }

    public Map<String, Integer> getInputTabMap() {
        return inputTabMap;
    }

    public void setInputTabMap(Map<String, Integer> inputTabMap) {
        this.inputTabMap = inputTabMap;
    }

    public Map<String, String> getInputSeparatorMap() {
        return inputSeparatorMap;
    }

    public void setInputSeparatorMap(Map<String, String> separatorMap) {
        this.inputSeparatorMap = separatorMap;
    }

    public HashMap<String, String> getSupportFiles() {
        return supportFiles;
    }

    public void setSupportFiles(HashMap<String, String> supportFiles) {
        this.supportFiles = supportFiles;
    }

    /**
     * Looks up the manager registered in the workflow's node library under this class's fully
     * qualified name.
     */
    @Override
    public IntegrationNodeManager getNodeManager() {
        return (IntegrationNodeManager) workflowGeometry.getNodeLibrary().
                getNodeManager(getClass().getName());
    }

    /**
     * Returns each input port that holds at least one rule for the given template file; filename
     * must be non-null because equals is called on it.
     */
    public ArrayList<EasyDriverReplaceRuleListPort> getReplaceRulesByFileName(String filename) {
        ArrayList<EasyDriverReplaceRuleListPort> result = new ArrayList<>();
        for (Node node: getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                EasyDriverReplaceRuleListPort port =
                        (EasyDriverReplaceRuleListPort) getPort(1, node.getIdObj());
                if (port != null && port.getRuleList().stream().anyMatch(rule -> filename.equals(rule.getFileName()))) result.add(port);
            }
        }
        return result;
    }

    /**
     * Includes one entry per input DataNode, which is null for a node that has no type-1 port yet.
     */
    public ArrayList<EasyDriverReplaceRuleListPort> getReplaceRules() {
        ArrayList<EasyDriverReplaceRuleListPort> result = new ArrayList<>();
        for (Node node: getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                EasyDriverReplaceRuleListPort port =
                        (EasyDriverReplaceRuleListPort) getPort(1, node.getIdObj());
                result.add(port);
            }
        }
        return result;
    }

    /**
     * Checks every output node, not only DataNodes, and keeps ports whose template file name
     * equals filename.
     */
    public ArrayList<EasyDriverMiningRulePort> getMiningRulesByFileName(String filename) {
        ArrayList<EasyDriverMiningRulePort> result = new ArrayList<>();
        for (Node node: getOutNodes(getOtherOutputConnector())) {
            EasyDriverMiningRulePort port =
                    (EasyDriverMiningRulePort) getPort(3, node.getIdObj());
            if (port != null && port.getTemplateFilename().equals(filename)) {
                result.add(port);
            }
        }
        return result;
    }

    /**
     * Merges one variable's rules for one template file into that node's type-1 port, creating the
     * port when none exists. For a variable with rules from a.txt and b.txt, saving a.txt again
     * replaces only the rules whose file name is a.txt and leaves the b.txt rules in place. The
     * port is then registered again under the node's id.
     */
    public void addReplaceRules(DataNode node, List<ReplaceRule> ruleList, String fileName) {
        EasyDriverReplaceRuleListPort port =
                (EasyDriverReplaceRuleListPort) getPort(1, node.getIdObj());
        if (port == null) {
            port = new EasyDriverReplaceRuleListPort(node.getDataType(), node.getName(), ruleList);
        }
        ArrayList<ReplaceRule> rulesToRemove = new ArrayList<>();
        for (ReplaceRule replaceRule : port.getRuleList()) {
            if (replaceRule.getFileName().equals(fileName)) {
                rulesToRemove.add(replaceRule);
            }
        }
        port.getRuleList().removeAll(rulesToRemove);
        port.getRuleList().addAll(ruleList);
        addPort(1, node.getIdObj(), port);
    }

    /**
     * Holds the FileNode inputs recorded by the last validate or validateRules call.
     */
    public HashMap<String, Node> getFileNodeList() {
        return fileNodeList;
    }

    public void setFileNodeList(HashMap<String, Node> fileNodeList) {
        this.fileNodeList = fileNodeList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
