/*
 * Models a workflow step that runs a shell script, and keeps that step's settings: scheduling
 * priority, script charset, line termination, fork flag, the environment variable names it
 * exports, the output file name and the script location. Settings are read from node XML in one
 * constructor, with a default for each missing attribute, and toXMLElement writes them back.
 * validate checks the script, shell, charset and variable names and reports problems to a
 * LogicValidator. Getters and setters hold no logic beyond charset checking and blank-to-null
 * conversion.
 */
package it.velrotix.integration.sh.workflow;

import it.velrotix.integration.sh.workflow.gui.swing.ShGNodeEditor;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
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

public class ShNode extends ConditionalExitApplicationNode {
    public static final Object MUTEX = new Object();

    /**
     * Holds variable names that validate rejects for data ports and for the four exported variable
     * names; a name is rejected only on an exact, case-sensitive match.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    public static final ImageIcon ICON16;

    public static final ImageIcon ICON24;

    public static final ImageIcon ICON36;

    public static final ImageIcon ICON48;

    static {
        ICON16 = ShNodeManager.getIcon("sh.icon.16");//$NON-NLS-1$
        ICON24 = ShNodeManager.getIcon("sh.icon.24");//$NON-NLS-1$
        ICON36 = ShNodeManager.getIcon("sh.icon.36");//$NON-NLS-1$
        ICON48 = ShNodeManager.getIcon("sh.icon.48");//$NON-NLS-1$

    }

    /**
     * Resource key under which the shell executable is looked up; SH_SHELL below is resolved from
     * it once, when the class loads.
     */
    private static final String SH_SHELL_LABEL = ShNodeManager.getString("sh.job.shell");//$NON-NLS-1$

    /**
     * May be null when no global file is found for the key; validate then warns on Unix and Mac
     * systems only.
     */
    private static final File SH_SHELL = Resources
            .getGlobalFile(SH_SHELL_LABEL);

    public static final String SH_SCRIPT_NAME = ShNodeManager.getString("sh.job.script.name");//$NON-NLS-1$

    private static final String MISSING_VAR_NAME = ShNodeManager.getString("sh.error.missing.name.iovar");//$NON-NLS-1$

    private static final String CHARSET_NOT_SUPPORTED = ShNodeManager.getString("sh.error.unsupported.charset");//$NON-NLS-1$

    private static final String ILLEGAL_CHARSET = ShNodeManager.getString("sh.error.illegal.charset");//$NON-NLS-1$

    private static final String MISSING_SH = ShNodeManager.getString("sh.error.no.shell");//$NON-NLS-1$

    private static final String ILLEGAL_VAR_NAME = ShNodeManager.getString("sh.error.illegal.name.iovar");//$NON-NLS-1$

    private static final String MISSING_OUT_FILE_NAME = ShNodeManager.getString("sh.error.missing.out.file.name");//$NON-NLS-1$

    public static final String CHARSET_ATTR = "charset";

    public static final String TERMINATION_ATTR = "termination";

    public static final String LAST_MODIFIED_ATTR = "lastmodified";

    public static final String PWD_VAR_ATTR = "pwdvar";

    public static final String ID_VAR_ATTR = "idvar";

    public static final String USER_VAR_ATTR = "uservar";

    public static final String PRJ_VAR_ATTR = "prjvar";

    public static final String OUT_FILE_NAME_ATTR = "outfilename";

    public static final String SCRIPT_FILE_ATTR = "scriptfile";

    private static final String PRIORITY_ATTR = "priority";

    /**
     * Priority values run from HIGH at -19 through NORMAL at 0 to LOW at 19, so a lower number
     * means a higher priority.
     */
    public static final int HIGH = -19;

    public static final int ABOVENORMAL = -10;

    public static final int NORMAL = 0;

    public static final int BELOWNORMAL = 10;

    public static final int LOW = 19;

    private static final String PREFIX = "Sh";

    private int priority = NORMAL;

    private String charset = Charset.defaultCharset().displayName();

    private LineSeparator termination = LineSeparator.UNIX;

    /**
     * Set to the creation time so a new node has a timestamp even before any script edit; loading
     * from XML overrides it.
     */
    private long lastModified = System.currentTimeMillis();

    private static final String APPL_PWD = "APPL_PWD";

    private static final String DESIGN_ID = "DESIGN_ID";

    private static final String VELROTIX_USER = "VELROTIX_USER";

    private static final String PROJECT_NAME = "PROJECT_NAME";

    private static final String OUT_FILE_NAME = "shScript.env";

    private static final boolean DEFAULT_FORK = false;

    private boolean fork = DEFAULT_FORK;

    private String pwdVar = APPL_PWD;

    private String idVar = DESIGN_ID;

    private String userVar = VELROTIX_USER;

    private String prjVar = PROJECT_NAME;

    private String outFileName = OUT_FILE_NAME;

    /**
     * Shared embedded location for the script, used when a script from the old user data location
     * is moved into the node.
     */
    private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(
            SCRIPT_FILE_ATTR, SH_SCRIPT_NAME);

    /**
     * Stays null until a script location is set, read from XML or migrated; a null value is left
     * out of the saved XML.
     */
    private URI scriptFile = null;

    public ShNode(WorkflowGeometry gBroker, int type, int x, int y) {
        super(gBroker, PREFIX, type, x, y);
        // Nodes created here, rather than loaded, snap to the grid.
        setUseGrid(true);
    }

    public ShNode(WorkflowGeometry gBroker, XMLElement nodeElement)
            throws IllegalArgumentException {

        // The superclass reads the common node attributes first; each attribute below then falls
        // back to the same default as a new node when it is absent.
        super(gBroker, nodeElement);
        priority = nodeElement.getIntAttribute(PRIORITY_ATTR, NORMAL);
        termination = nodeElement.getEnumAttribute(
                LineSeparator.class, TERMINATION_ATTR, termination);

        charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset
                .defaultCharset().displayName());
        lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR,
                System.currentTimeMillis());
        pwdVar = nodeElement.getStringAttribute(PWD_VAR_ATTR, APPL_PWD);
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
        outFileName = nodeElement.getStringAttribute(OUT_FILE_NAME_ATTR,
                OUT_FILE_NAME);

        fork = nodeElement.getBooleanAttribute("fork", DEFAULT_FORK);

        // A scriptfile attribute takes precedence; the migration branch runs only for node XML
        // that lacks it.
        if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
            scriptFile = NodeFileURIHandler.fromString(nodeElement
                    .getStringAttribute(SCRIPT_FILE_ATTR));
        } else {
            // move a script kept in the user data directory to the embedded location
            try {
                // Migration example: if usrDataDir/SH_SCRIPT_NAME exists, the URI is set to the
                // embedded default, its parent directories are created, and the file is renamed
                // there; a failed rename resets the URI to null so no missing file is referenced.
                File scriptFileInUserData = getOldScriptFile();
                if (scriptFileInUserData.exists()) {
                    scriptFile = defaultScriptURI;
                    getUriHandler().resolve(scriptFile).getParentFile()
                            .mkdirs();
                    if (!scriptFileInUserData.renameTo(getUriHandler().resolve(
                            scriptFile))) {
                        scriptFile = null;
                    }
                }
            } catch (Exception e) {
                // Any failure during the move is printed and the script URI is cleared, so loading
                // the node never fails because of it.
                e.printStackTrace();
                scriptFile = null;
            }
        }
    }

    /**
     * Builds the path of the script under the node's user data directory, the place the
     * constructor migrates from; the file need not exist.
     */
    public File getOldScriptFile() {
        return new File(this.getUsrDataDir(), SH_SCRIPT_NAME);
    }

    public double getIndex() {
        return 110.0;
    }

    public void setFork(boolean fork) {
        this.fork = fork;
    }

    public boolean isFork() {
        return fork;
    }

    /**
     * Rejects both unsupported names and syntactically illegal ones, which Charset.isSupported
     * reports by throwing IllegalCharsetNameException; in either case the stored charset is left
     * unchanged.
     */
    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(String.format(
                        CHARSET_NOT_SUPPORTED, charset));
            }
        } catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    /**
     * @param pwdVar
     *            the pwdVar to set
     */
    public void setPwdVar(String pwdVar) {
        // Null, empty or whitespace-only names, for example "  ", are stored as null, which turns
        // this export off and keeps the attribute out of the XML; a later reload then reads the
        // default name APPL_PWD again.
        if (pwdVar == null || pwdVar.trim().equals("")) {//$NON-NLS-1$
            this.pwdVar = null;
        } else {
            this.pwdVar = pwdVar;
        }
    }

    /**
     * @param idVar
     *            the idVar to set
     */
    public void setIdVar(String idVar) {
        // Same blank-to-null rule as setPwdVar; after a save and reload, a null value comes back
        // as DESIGN_ID.
        if (idVar == null || idVar.trim().equals("")) {//$NON-NLS-1$
            this.idVar = null;
        } else {
            this.idVar = idVar;
        }
    }

    /**
     * @param userVar
     *            the userVar to set
     */
    public void setUserVar(String userVar) {
        // Same blank-to-null rule; after a save and reload, a null value comes back as
        // VELROTIX_USER.
        if (userVar == null || userVar.trim().equals("")) {//$NON-NLS-1$
            this.userVar = null;
        } else {
            this.userVar = userVar;
        }
    }

    /**
     * @param prjVar
     *            the prjVar to set
     */
    public void setPrjVar(String prjVar) {
        // Same blank-to-null rule; after a save and reload, a null value comes back as
        // PROJECT_NAME.
        if (prjVar == null || prjVar.trim().equals("")) {//$NON-NLS-1$
            this.prjVar = null;
        } else {
            this.prjVar = prjVar;
        }
    }

    /**
     * @param outFileName
     *            the outFileName to set
     */
    public void setOutFileName(String outFileName) {
        // A null output file name is an error in validate when any data node is connected to the
        // output side.
        if (outFileName == null || outFileName.trim().equals("")) {//$NON-NLS-1$
            this.outFileName = null;
        } else {
            this.outFileName = outFileName;
        }
    }

    /**
     * @return the pwdVar
     */
    public String getPwdVar() {
        return pwdVar;
    }

    /**
     * @return the idVar
     */
    public String getIdVar() {
        return idVar;
    }

    /**
     * @return the userVar
     */
    public String getUserVar() {
        return userVar;
    }

    /**
     * @return the prjVar
     */
    public String getPrjVar() {
        return prjVar;
    }

    /**
     * @return the outFileName
     */
    public String getOutFileName() {
        return outFileName;
    }

    /**
     * Only exact Double or String data types are accepted; any other class, such as Integer,
     * returns false.
     */
    public boolean acceptInputData(Class datatype) {
        if (datatype == Double.class) {
            return true;
        }

        if (datatype == String.class) {
            return true;
        }
        return false;
    }

    public boolean acceptOutputData(Class datatype) {
        if (datatype == Double.class) {
            return true;
        }

        if (datatype == String.class) {
            return true;
        }

        return false;
    }

    @Override
    public XMLElement toXMLElement() {
        // Starts from the superclass XML so the common node attributes are kept, then adds this
        // node's settings under the same attribute names the loading constructor reads.
        XMLElement xml = super.toXMLElement();
        xml.setIntAttribute(PRIORITY_ATTR, getPriority());
        xml.setStringAttribute(CHARSET_ATTR, getCharset());
        xml.setEnumAttribute(TERMINATION_ATTR, getTermination());
        xml.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
        xml.setBooleanAttribute("fork", fork);
        // Null-valued settings are left out rather than written as empty strings; on load, each
        // missing one takes its default.
        if (scriptFile != null) {
            xml.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile.toString());
        }

        if (pwdVar != null) {
            xml.setStringAttribute(PWD_VAR_ATTR, pwdVar);
        }

        if (idVar != null) {
            xml.setStringAttribute(ID_VAR_ATTR, idVar);
        }

        if (userVar != null) {
            xml.setStringAttribute(USER_VAR_ATTR, userVar);
        }

        if (prjVar != null) {
            xml.setStringAttribute(PRJ_VAR_ATTR, prjVar);
        }

        if (outFileName != null) {
            xml.setStringAttribute(OUT_FILE_NAME_ATTR, outFileName);
        }

        return xml;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI file) {
        scriptFile = file;
    }

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        // Validation order: the script file must exist, the shell must be found on Unix or Mac,
        // and the charset must be supported; after that come the input data ports, the output data
        // ports, the output file name and the four exported variable names.
        checkFileExistance(scriptFile, validator, ShGNodeEditor.SH_SCRIPT);
        // On other operating systems a missing shell produces no warning; on Unix and Mac it is
        // only a warning, not an error.
        if ((ShellEnvironment.isUnixSystem() || ShellEnvironment
                .isMacSystem()) && SH_SHELL == null) {
            validator.addLogicWarning(MISSING_SH, this);
        }

        if (!Charset.isSupported(charset)) {
            validator
                    .addLogicError(String.format(CHARSET_NOT_SUPPORTED,
                            charset), this);
        }

        // Each connected DataNode input must have a non-blank, non-reserved variable name on its
        // port, looked up on port group 1 by the input node's id; a missing port counts as a blank
        // name.
        for (Node input : getInNodes(this.getOtherInputConnector())) {
            if (input instanceof DataNode) {
                NamePort port = (NamePort) this.getPort(1, input
                        .getIdObj());
                if (port == null || port.getName().trim().length() == 0) {
                    validator.addLogicError(String.format(MISSING_VAR_NAME,
                            input.getName()), this);
                } else if (RESERVED_WORDS.contains(port.getName())) {
                    validator.addLogicError(String.format(ILLEGAL_VAR_NAME,
                            port.getName()), this);
                }
            }
        }

        boolean theresDataOutput = false;
        // Outputs are checked like inputs, but on port group 3, and the loop also records whether
        // any data output exists for the file-name check below.
        for (Node output : getOutNodes(this.getOtherOutputConnector())) {
            if (output instanceof DataNode) {
                theresDataOutput = true;
                NamePort port = (NamePort) this.getPort(3, output
                        .getIdObj());
                if (port == null || port.getName().trim().length() == 0) {
                    validator.addLogicError(String.format(MISSING_VAR_NAME,
                            output.getName()), this);
                } else if (RESERVED_WORDS.contains(port.getName())) {
                    validator.addLogicError(String.format(ILLEGAL_VAR_NAME,
                            port.getName()), this);
                }
            }
        }

        // The output file name is required only when data flows out; with no data outputs, a null
        // name is accepted.
        if (getOutFileName() == null && theresDataOutput) {
            validator.addLogicError(MISSING_OUT_FILE_NAME, ShNode.this);
        }

        // Each exported variable name is checked only when set, since null means that export is
        // disabled.
        if (pwdVar != null) {
            if (RESERVED_WORDS.contains(pwdVar)) {
                validator.addLogicError(String.format(ILLEGAL_VAR_NAME, pwdVar),
                        this);
            }
        }
        if (idVar != null) {
            if (RESERVED_WORDS.contains(idVar)) {
                validator.addLogicError(String.format(ILLEGAL_VAR_NAME, idVar),
                        this);
            }
        }
        if (userVar != null) {
            if (RESERVED_WORDS.contains(userVar)) {
                validator.addLogicError(String.format(ILLEGAL_VAR_NAME,
                        userVar), this);
            }
        }
        if (prjVar != null) {
            if (RESERVED_WORDS.contains(prjVar)) {
                validator.addLogicError(String.format(ILLEGAL_VAR_NAME, prjVar),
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
     * Sizes 16, 24, 36 and 48 map to their icons; any other size, for example 32, falls back to
     * the 24-pixel icon, so the result is never a size outside these four.
     */
    public ImageIcon getIcon(int sizeICON) {
        ImageIcon toReturn = null;

        switch (sizeICON) {
        case 16:
            toReturn = ShNode.ICON16;
            break;
        case 24:
            toReturn = ShNode.ICON24;
            break;

        case 36:
            toReturn = ShNode.ICON36;
            break;

        case 48:
            toReturn = ShNode.ICON48;
            break;

        default:
            toReturn = ShNode.ICON24;
            break;
        }
        return toReturn;
    }
}
