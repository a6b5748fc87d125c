/*
 * A workflow node that runs a Python script. It keeps the script URI, charset, line termination,
 * fork flag, last-modified time and optional helper variable names. The XML constructor reads
 * these attributes back from the form that toXMLElement writes. When no script attribute is
 * present, that constructor moves a script file from the node's user data directory to the
 * embedded default location. validate reports charset problems and blank or Python-reserved names
 * on connected data ports and helper settings. The static block loads icons, messages and the
 * default script URI from PythonNodeManager once, when the class is initialized.
 */
package it.velrotix.integration.python.workflow;

import it.velrotix.integration.python.workflow.gui.swing.PythonGNodeEditor;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class PythonNode extends ConditionalExitApplicationNode {

    /**
     * Names a port or helper variable may not take, matched exactly and case-sensitively, so
     * "None" is rejected but "none" is not; filled in the static block.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    public final static ImageIcon ICON16;
    public final static ImageIcon ICON24;
    public final static ImageIcon ICON36;
    public final static ImageIcon ICON48;

    private final static String MISSING_VAR_NAME;
    private final static String ILLEGAL_VAR_NAME;
    private final static String CHARSET_NOT_SUPPORTED;
    private final static String ILLEGAL_CHARSET;

    public static final String DRIVER_WIN_LABEL;

    public static final String DRIVER_UNIX_LABEL;

    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String LAST_MODIFIED_ATTR = "lastmodified";
    public static final String CWD_VAR_ATTR = "cwd";
    public static final String ID_VAR_ATTR = "idvar";
    public static final String USER_VAR_ATTR = "uservar";
    public static final String PRJ_VAR_ATTR = "prjvar";
    public static final String EXIT_VAR_ATTR = "exitvar";
    public static final String PYTHONPATH_ATTR = "pythonpath";
    public static final String SCRIPT_FILE_ATTR = "scriptfile";

    private static final String PREFIX = "Python";

    public static final String PYTHON_SCRIPTNAME;
    public static final String PYTHON_EXE_FILE_NAME_WIN = "python.bat";
    public static final String PYTHON_EXE_FILE_NAME_UNIX = "python.sh";
    public static final String DRIVER_NAME_WIN = "pythondriver.bat";
    public static final String DRIVER_NAME_UNIX = "pythondriver.sh";

    /**
     * Default only for nodes created with the position constructor; the XML constructor falls back
     * to the platform default charset instead when the attribute is missing.
     */
    private String charset = Charset.forName("UTF-8").displayName();

    /**
     * Starts from the platform line separator; the XML constructor keeps this value when the
     * termination attribute is absent.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(System
            .getProperty("line.separator"));
    private long lastModified = System.currentTimeMillis();

    private static final boolean DEFAULT_FORK = false;

    private boolean fork = DEFAULT_FORK;

    // ################ Utils Ports ######################
    private String cwdVar = null;

    private String idVar = null;

    private String userVar = null;

    private String prjVar = null;

    private String exitVar = null;

    private String pythonPath = null;

    /**
     * Shared by all instances and set once in the static block from PYTHON_SCRIPTNAME; it is the
     * target of the script migration in the XML constructor.
     */
    private static URI defaultScriptURI;
    private URI scriptFile = null;

    /**
     * Creates a fresh node with the "Python" prefix; every field keeps its default, so scriptFile
     * starts as null.
     */
    public PythonNode(WorkflowGeometry workflowGeometry, int subsystem, int x,
            int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    /**
     * Attributes are assigned directly, without the setters, so a blank helper name in the XML is
     * kept as is and the charset is not checked here; validate is where those values get checked.
     */
    public PythonNode(WorkflowGeometry workflowGeometry,
            XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        termination = nodeElement.getEnumAttribute(LineSeparator.class,
                TERMINATION_ATTR, termination);

        charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset
                .defaultCharset().displayName());

        lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR, System
                .currentTimeMillis());

        cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR);
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
        exitVar = nodeElement.getStringAttribute(EXIT_VAR_ATTR);
        pythonPath = nodeElement.getStringAttribute(PYTHONPATH_ATTR);

        // The attribute name is a literal here and in toXMLElement; both must stay the same or the
        // flag is lost on reload.
        fork = nodeElement.getBooleanAttribute("fork", false);

        // A stored script URI always wins; migration is only attempted when the attribute is
        // absent.
        if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
            scriptFile = NodeFileURIHandler.fromString(nodeElement
                    .getStringAttribute(SCRIPT_FILE_ATTR));
        } else {
            // migrate a script stored in the old location to the embedded file
            try {
                // Any exception during migration is swallowed, so loading a node never fails here;
                // scriptFile then stays null.
                File oldFile = getOldScriptFile();
                if (oldFile.exists()) {
                    // The field is assigned only when renameTo succeeds, so a failed move leaves it
                    // unset and the next load tries again.
                    // renameTo does not create directories, so the parent of the embedded location
                    // must exist first.
                    getUriHandler().resolve(defaultScriptURI).getParentFile()
                            .mkdirs();
                    if (oldFile.renameTo(getUriHandler().resolve(defaultScriptURI))) {
                        scriptFile = defaultScriptURI;
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * The older script location: a file named PYTHON_SCRIPTNAME directly in the node's user data
     * directory.
     */
    public File getOldScriptFile() {
        return new File(getUsrDataDir(), PYTHON_SCRIPTNAME);
    }

    public double getIndex() {
        return 110;
    }

    // ###### GETTER SETTER representation #############

    public void setCharset(String charset) throws IllegalArgumentException {
        // Checks before assigning, so a rejected name leaves the previous charset in place. A
        // malformed name makes Charset.isSupported throw IllegalCharsetNameException, reported
        // with the illegal-charset message; a well-formed but unavailable name gets the
        // not-supported message.
        try {
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(
                        CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException icne) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }

    public String getCharset() {
        return this.charset;
    }

    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    // ################ Utils Information ############################

    public void setCwdVar(String cwdVar) {
        // Null, empty or whitespace-only input is stored as null, so toXMLElement omits the
        // attribute and validate skips it; other input is kept untrimmed, e.g. " x " stays " x ".
        if (cwdVar == null || cwdVar.trim().equals("")) {
            this.cwdVar = null;
        } else {
            this.cwdVar = cwdVar;
        }
    }

    public void setIdVar(String idVar) {
        if (idVar == null || idVar.trim().equals("")) {
            this.idVar = null;
        } else {
            this.idVar = idVar;
        }
    }

    public void setUserVar(String userVar) {
        if (userVar == null || userVar.trim().equals("")) {
            this.userVar = null;
        } else {
            this.userVar = userVar;
        }
    }

    public void setPrjVar(String prjVar) {
        if (prjVar == null || prjVar.trim().equals("")) {
            this.prjVar = null;
        } else {
            this.prjVar = prjVar;
        }
    }

    public void setExitVar(String exitVar) {
        if (exitVar == null || exitVar.trim().equals("")) {
            this.exitVar = null;
        } else {
            this.exitVar = exitVar;
        }
    }

    /**
     * Same blank-to-null rule as the helper variable setters above.
     */
    public void setPythonPath(String pythonpath) {
        if (pythonpath == null || pythonpath.trim().equals("")) {
            this.pythonPath = null;

        } else {
            this.pythonPath = pythonpath;
        }
    }

    public String getCwdVar() {
        return cwdVar;
    }

    /**
     * The file name is chosen by platform. On Unix the file is marked executable on each call;
     * setExecutable's result is ignored, and for a file that does not exist it simply returns
     * false.
     */
    public File getCustomDriverFile() {
        if (ShellEnvironment.isWindowsSystem()) {
            return new File(getUsrDataDir(), DRIVER_NAME_WIN);
        } else {
            File driver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
            driver.setExecutable(true);
            return driver;
        }
    }

    public String getIdVar() {
        return idVar;
    }

    public String getUserVar() {
        return userVar;
    }

    public String getPrjVar() {
        return prjVar;
    }

    public String getExitVar() {
        return exitVar;
    }

    public String getPythonPath() {
        return pythonPath;
    }

    public void setFork(boolean fork) {
        this.fork = fork;
    }

    public boolean isFork() {
        return fork;
    }

    /**
     * Matches exact classes only, so a subclass of an accepted type or another numeric wrapper
     * such as Integer is not accepted.
     */
    public boolean acceptInputData(Class<?> dataType) {
        return (dataType == Double.class || dataType == String.class
                || dataType == double[][].class || dataType == double[].class);
    }

    /**
     * Output accepts the same four types as input.
     */
    public boolean acceptOutputData(Class<?> dataType) {
        return (dataType == Double.class || dataType == String.class
                || dataType == double[][].class || dataType == double[].class);
    }

    static {
        // The set covers Python keywords plus print, exec and None.
        RESERVED_WORDS.add("and");
        RESERVED_WORDS.add("del");
        RESERVED_WORDS.add("for");
        RESERVED_WORDS.add("is");
        RESERVED_WORDS.add("raise");
        RESERVED_WORDS.add("assert");
        RESERVED_WORDS.add("elif");
        RESERVED_WORDS.add("from");
        RESERVED_WORDS.add("lambda");
        RESERVED_WORDS.add("return");
        RESERVED_WORDS.add("break");
        RESERVED_WORDS.add("else");
        RESERVED_WORDS.add("global");
        RESERVED_WORDS.add("not");
        RESERVED_WORDS.add("try");
        RESERVED_WORDS.add("class");
        RESERVED_WORDS.add("except");
        RESERVED_WORDS.add("if");
        RESERVED_WORDS.add("or");
        RESERVED_WORDS.add("while");
        RESERVED_WORDS.add("continue");
        RESERVED_WORDS.add("exec");
        RESERVED_WORDS.add("import");
        RESERVED_WORDS.add("pass");
        RESERVED_WORDS.add("yield");
        RESERVED_WORDS.add("def");
        RESERVED_WORDS.add("finally");
        RESERVED_WORDS.add("in");
        RESERVED_WORDS.add("print");
        RESERVED_WORDS.add("as");
        RESERVED_WORDS.add("None");

        ICON16 = PythonNodeManager.getIcon("python.icon.16");
        ICON24 = PythonNodeManager.getIcon("python.icon.24");
        ICON36 = PythonNodeManager.getIcon("python.icon.36");
        ICON48 = PythonNodeManager.getIcon("python.icon.48");
        MISSING_VAR_NAME = PythonNodeManager
                .getString("python.error.missing.name.iovar");
        ILLEGAL_VAR_NAME = PythonNodeManager
                .getString("python.error.illegal.name.iovar");
        CHARSET_NOT_SUPPORTED = PythonNodeManager
                .getString("python.error.unsupported.charset");
        ILLEGAL_CHARSET = PythonNodeManager
                .getString("python.error.illegal.charset");

        DRIVER_WIN_LABEL = PythonNodeManager
                .getString("python.driver.file.win");
        DRIVER_UNIX_LABEL = PythonNodeManager
                .getString("python.driver.file.unix");

        // Must be loaded before defaultScriptURI below, which is built from it.
        PYTHON_SCRIPTNAME = PythonNodeManager
                .getString("python.job.script.name");

        defaultScriptURI = NodeFileProperty.createEmbeddedURI(
                SCRIPT_FILE_ATTR, PYTHON_SCRIPTNAME);
    }

    /**
     * charset, termination, lastModified and fork are always written; the script and helper names
     * only when non-null, which the XML constructor reads back as unset.
     */
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());

        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());

        nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);

        nodeElement.setBooleanAttribute("fork", fork);

        // Leaving the attribute out when null means the next load tries the migration from the old
        // location again.
        if (scriptFile != null) {
            nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile
                    .toString());
        }

        if (cwdVar != null) {
            nodeElement.setStringAttribute(CWD_VAR_ATTR, cwdVar);
        }

        if (idVar != null) {
            nodeElement.setStringAttribute(ID_VAR_ATTR, idVar);
        }

        if (userVar != null) {
            nodeElement.setStringAttribute(USER_VAR_ATTR, userVar);
        }

        if (prjVar != null) {
            nodeElement.setStringAttribute(PRJ_VAR_ATTR, prjVar);
        }

        if (exitVar != null) {
            nodeElement.setStringAttribute(EXIT_VAR_ATTR, exitVar);
        }

        if (pythonPath != null) {
            nodeElement.setStringAttribute(PYTHONPATH_ATTR, pythonPath);
        }

        return nodeElement;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    /**
     * Adds one logic error per problem found and keeps going, so a single call can report several
     * issues.
     */
    public void validate(LogicValidator validator) {
        super.validate(validator);

        checkFileExistance(scriptFile, validator,
                PythonGNodeEditor.SCRIPT_NAME);

        // Checked here again because the XML constructor assigns the charset without going through
        // setCharset.
        try {
            if (!Charset.isSupported(charset)) {
                validator.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset,
                        this);
            }
        } catch (IllegalCharsetNameException icne) {
            validator.addLogicError(ILLEGAL_CHARSET + ": " + charset, this);
        }

        // For each data node on the other input connector, the port name at index 1 for that node
        // must be present and non-blank, else the missing-name error names the data node. A
        // present name is then checked against RESERVED_WORDS.
        Node[] inNodes = getInNodes(getOtherInputConnector()).toArray(new Node[0]);

        for (Node node : inNodes) {
            if (node instanceof DataNode) {
                NamePort port = (NamePort) getPort(1, node.getIdObj());

                if (port == null || port.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": "
                            + node.getName(), this);
                } else {
                    if (RESERVED_WORDS.contains(port.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": "
                                + port.getName(), this);
                    }
                }
            }
        }

        // Same check for outputs, using port index 3.
        Node[] outNodes = getOutNodes(getOtherOutputConnector()).toArray(new Node[0]);
        for (Node node : outNodes) {
            if (node instanceof DataNode) {
                NamePort port = (NamePort) getPort(3, node.getIdObj());

                if (port == null || port.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": "
                            + node.getName(), this);
                } else {
                    if (RESERVED_WORDS.contains(port.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": "
                                + port.getName(), this);
                    }
                }
            }
        }

        // Helper names get only the reserved-word check; null means unset and is skipped. For
        // example, exitVar "return" is reported, "Return" is not.
        if (cwdVar != null) {
            if (PythonNode.RESERVED_WORDS.contains(cwdVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + cwdVar, this);
            }
        }

        if (idVar != null) {
            if (PythonNode.RESERVED_WORDS.contains(idVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
            }
        }

        if (userVar != null) {
            if (PythonNode.RESERVED_WORDS.contains(userVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
            }
        }

        if (prjVar != null) {
            if (PythonNode.RESERVED_WORDS.contains(prjVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
            }
        }

        if (exitVar != null) {
            if (PythonNode.RESERVED_WORDS.contains(exitVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + exitVar, this);
            }
        }

        // pythonPath goes through the same reserved-word check as the variable names.
        if (pythonPath != null) {
            if (PythonNode.RESERVED_WORDS.contains(pythonPath)) {
                validator.addLogicError(ILLEGAL_VAR_NAME + ": " + pythonPath,
                        this);
            }
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Only the exact sizes 16, 24, 36 and 48 have their own icon; any other size, e.g. 32, gets
     * the 24-pixel icon.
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
