/*
 * Holds the settings of an SSH workflow node and turns them to and from XML. It also checks them
 * for the workflow's logic validator. The settings cover host, port, user, password or key-file
 * login, remote mount point, timer, verbosity and X11 forwarding, plus a script file URI and the
 * names of id, user and project variables and an output file. The XML constructor reads each
 * attribute with a default, and toXMLElement writes the same attributes back. validate adds errors
 * and warnings to a LogicValidator without stopping at the first one. The hostname, port, user,
 * auth type, password, key file, passphrase and remote mount point setters call invalidate(); the
 * other setters only store the value.
 */
package it.velrotix.integration.ssh.workflow;

import it.velrotix.integration.ssh.workflow.gui.swing.SshGNodeEditor;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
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

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * A conditional-exit application node whose script file, connection settings and data-node links
 * are checked in validate before the workflow runs.
 */
public class SshNode extends ConditionalExitApplicationNode {

    /* Constants */
    public static final ImageIcon ICON16 = SshNodeManager.getIcon("ssh.icon.16");
    /**
     * ICON24 is also what getIcon returns for any size other than 16, 24, 36 or 48.
     */
    public static final ImageIcon ICON24 = SshNodeManager.getIcon("ssh.icon.24");
    public static final ImageIcon ICON36 = SshNodeManager.getIcon("ssh.icon.36");
    public static final ImageIcon ICON48 = SshNodeManager.getIcon("ssh.icon.48");

    /**
     * Passed to the superclass by the constructor that creates a new node.
     */
    public static final String PREFIX = "SSH";
    /**
     * Used both to build defaultScriptURI and as the fallback file name that getOldScriptFile
     * looks for in the user data directory.
     */
    public static final String SSH_SCRIPT_FILE = SshNodeManager.getString("ssh.script.name");
    // Script file name used by older versions of the node
    private static final String SSH_OLD_SCRIPT_FILE = SshNodeManager.getString("ssh.script.old.name");

    /**
     * validate reports any variable name found in this set as illegal; this covers port names of
     * linked data nodes and the id, user and project variable names.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    /* Error labels */
    private static final String MISSING_SSHNODE_HOSTNAME_LABEL =
            SshNodeManager.getString("ssh.error.missing.hostname");
    private static final String MISSING_SSHNODE_USERNAME_LABEL =
            SshNodeManager.getString("ssh.error.missing.username");
    private static final String MISSING_SSHNODE_PASSWORD_LABEL =
            SshNodeManager.getString("ssh.error.missing.password");
    private static final String MISSING_SSHNODE_KEYFILE_LABEL =
            SshNodeManager.getString("ssh.error.missing.keyfile");
    private static final String MISSING_SSHNODE_PASSPHRASE_LABEL =
            SshNodeManager.getString("ssh.error.missing.passphrase");
    private static final String MISSING_SSHNODE_REMOTE_MOUNTPOINT =
            SshNodeManager.getString("ssh.error.missing.remote.mount");

    /**
     * Each use appends ": " and the name of the offending data node or variable.
     */
    private static final String MISSING_VAR_NAME = SshNodeManager.getString("ssh.error.missing.name.iovar");
    private static final String ILLEGAL_VAR_NAME = SshNodeManager.getString("ssh.error.illegal.name.iovar");
    private static final String MISSING_OUT_FILE_NAME =
            SshNodeManager.getString("ssh.error.missing.out.file.name");
    /**
     * Reported only when X11 forwarding is on and the cookie is non-empty but not exactly 32
     * characters long.
     */
    private static final String ILLEGAL_X11_COOKIE_LENGTH =
            SshNodeManager.getString("ssh.error.illegal.x11.cookie.length");

    /* XML attributes */
    public static final String CHARSET_ATTR = "charset";
    /**
     * Stored through the enum attribute helpers and read back as a LineSeparator, with UNIX as the
     * default.
     */
    public static final String TERMINATION_ATTR = "termination";
    public static final String HOSTNAME_ATTR = "hostname";
    public static final String USERNAME_ATTR = "username";
    /**
     * Read back with a default of 22 when the attribute is absent.
     */
    public static final String PORTNUMBER_ATTR = "port";
    /**
     * Its value is meant to be PASSWD_AUTH_TYPE or KEYFILE_AUTH_TYPE; any other value makes
     * validate skip both credential checks.
     */
    public static final String AUTH_TYPE_ATTR = "authtype";
    public static final String PASSWORD_ATTR = "password";
    /**
     * Written as an absolute path, and only when a key file is set.
     */
    public static final String KEYFILE_ATTR = "keyfile";
    public static final String PASSPHRASE_ATTR = "passphrase";

    public static final String FILE_TRANS_MODE_ATTR = "filetransfermode";
    public static final String REMOTE_MOUNT_POINT_ATTR = "remotemountpoint";
    /**
     * The timer is stored as a value and a unit multiplier; their product gives the seconds
     * returned by getTimerSeconds.
     */
    public static final String TIMER_VALUE_ATTR = "timer";
    public static final String TIMER_UNIT_ATTR = "timerunit";
    public static final String VERBOSE_ATTR = "verbose";
    public static final String REMOVEFILES_ATTR = "removefiles";

    public static final String XFORWARDING_ATTR = "xforwarding";
    public static final String X11HOST_ATTR = "x11host";
    public static final String X11PORT_ATTR = "x11port";
    public static final String X11COOKIE_ATTR = "x11cookie";

    /**
     * The four variable and output file attributes are written only when set, so an absent
     * attribute means unset.
     */
    public static final String ID_VAR_ATTR = "idvar";
    public static final String USER_VAR_ATTR = "uservar";
    public static final String PRJ_VAR_ATTR = "prjvar";
    public static final String OUT_FILE_NAME_ATTR = "outfilename";

    /**
     * Holds a URI string that NodeFileURIHandler parses back; when absent, the XML constructor
     * tries to migrate an old script file.
     */
    public static final String SCRIPT_FILE_ATTR = "scriptfile";

    /* Constants */
    public static final String PASSWD_AUTH_TYPE = "PASSWD";
    /**
     * With this auth type, validate needs a key file and only warns if the passphrase is empty.
     */
    public static final String KEYFILE_AUTH_TYPE = "KEYFILE";

    /**
     * Numerically DEBUG is 0 and FATAL is 4, although the constants are declared out of order; new
     * nodes start at WARN.
     */
    public static final int WARN_VERBOSE = 2;
    public static final int INFO_VERBOSE = 1;
    public static final int FATAL_VERBOSE = 4;
    public static final int ERROR_VERBOSE = 3;
    public static final int DEBUG_VERBOSE = 0;

    /**
     * A null value means unset; the setters store blank or whitespace-only names as null.
     */
    private String idVar;
    private String userVar;
    private String prjVar;
    private String outFileName;

    /**
     * Shared embedded location for the script; a script migrated by the constructor is moved here.
     */
    private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(SCRIPT_FILE_ATTR,
            SSH_SCRIPT_FILE);
    /**
     * Stays null until set, read from XML or migrated; toXMLElement leaves the attribute out while
     * it is null.
     */
    private URI scriptFile = null;

    private static final String CHARSET_NOT_SUPPORTED =
            Resources.shared.getString("workflow.editors.errors.unsupportedcharset");

    private static final String ILLEGAL_CHARSET =
            Resources.shared.getString("workflow.editors.errors.illegalcharset");

    /**
     * Holds a charset display name; setCharset rejects names the JVM does not support or cannot
     * parse.
     */
    private String charset = Charset.defaultCharset().displayName();

    private LineSeparator termination = LineSeparator.UNIX;

    /**
     * Starts at construction time and is kept only in memory, since neither the XML constructor
     * nor toXMLElement touches it.
     */
    private long lastModified = System.currentTimeMillis();

    // SshNode class members
    private InternetAddress[] hostname;
    /**
     * Standard SSH port, also used as the XML default.
     */
    private int port = 22;
    private String sshUser = "";
    private String authType = PASSWD_AUTH_TYPE;
    private String password = "";
    private File keyfile = null;
    private String passphrase = "";
    private String remoteMountPoint = "";

    /**
     * The timer is a value times a unit in seconds, so value 5 with unit 60 gives 300 seconds;
     * unit 1 means the value is already in seconds.
     */
    private int timerValue = 0;
    private int timerUnit = 1;

    /**
     * A value and unit pair like the timer, multiplied into bytes by getFileSizeBytes; it is not
     * part of the XML form.
     */
    private int fileSizeValue = 0;
    private int fileSizeUnit = 1;

    private int verbose = WARN_VERBOSE;

    private boolean xForwarding = false;
    private String x11Host = "";
    /**
     * 6000 is the usual port of X11 display 0, used as both field and XML default.
     */
    private int x11Port = 6000;
    private String x11Cookie = "";

    /**
     * Creates a new node whose settings all come from the field initialisers.
     */
    public SshNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    /**
     * Reads every setting from the element and falls back to the same defaults the field
     * initialisers use.
     */
    public SshNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        termination =
                nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);

        // The charset name is taken as written, without the support check that setCharset applies.
        charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());

        try {
            // InternetAddress.parse accepts a comma-separated list; if the text fails to parse,
            // the empty array set below makes validate report a missing hostname.
            hostname = InternetAddress.parse(nodeElement.getStringAttribute(HOSTNAME_ATTR));
        } catch (AddressException ex) {
            ex.printStackTrace();
            hostname = new InternetAddress[0];
        }
        port = nodeElement.getIntAttribute(PORTNUMBER_ATTR, 22);

        timerValue = nodeElement.getIntAttribute(TIMER_VALUE_ATTR, 0);
        timerUnit = nodeElement.getIntAttribute(TIMER_UNIT_ATTR, 1);

        sshUser = nodeElement.getStringAttribute(USERNAME_ATTR, "");

        // Defaults to password login when the attribute is missing.
        authType = nodeElement.getStringAttribute(AUTH_TYPE_ATTR, PASSWD_AUTH_TYPE);
        password = nodeElement.getStringAttribute(PASSWORD_ATTR, "");

        passphrase = nodeElement.getStringAttribute(PASSPHRASE_ATTR, "");

        verbose = nodeElement.getIntAttribute(VERBOSE_ATTR, WARN_VERBOSE);

        remoteMountPoint = nodeElement.getStringAttribute(REMOTE_MOUNT_POINT_ATTR, "");

        // A blank or missing key file attribute leaves keyfile null, which validate reports when
        // key-file login is chosen.
        String keyFileName = nodeElement.getStringAttribute(KEYFILE_ATTR);
        if (keyFileName != null && keyFileName.trim().length() > 0) {
            keyfile = new File(keyFileName);
        }

        xForwarding = nodeElement.getBooleanAttribute(XFORWARDING_ATTR, false);
        x11Host = nodeElement.getStringAttribute(X11HOST_ATTR, "");
        x11Port = nodeElement.getIntAttribute(X11PORT_ATTR, 6000);
        x11Cookie = nodeElement.getStringAttribute(X11COOKIE_ATTR, "");

        // These are read without the blank-to-null step that the setters apply.
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
        outFileName = nodeElement.getStringAttribute(OUT_FILE_NAME_ATTR);

        if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
            scriptFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(SCRIPT_FILE_ATTR));
        } else {
            // Move a script file left by an older version of the node to the default embedded location
            try {
                // getOldScriptFile returns a file that may not exist, so existence is checked
                // before any move.
                File oldFile = getOldScriptFile();
                if (oldFile.exists()) {
                    // Creates the target's parent directories first, because File.renameTo fails
                    // when the destination directory does not exist.
                    getUriHandler().resolve(defaultScriptURI).getParentFile().mkdirs();
                    // scriptFile is set only if the rename works; otherwise it stays null, and the
                    // next load tries the migration again.
                    if (oldFile.renameTo(getUriHandler().resolve(defaultScriptURI))) {
                        scriptFile = defaultScriptURI;
                    }
                }
            } catch (Exception e) {
                // we don't care
            }
        }
    }

    /**
     * Looks first for the old script name in the node directory and otherwise returns the current
     * script name in the user data directory, even if neither file exists.
     */
    public File getOldScriptFile() {
        File file = new File(getNodeDir(), SSH_OLD_SCRIPT_FILE);
        if (file.exists()) {
            return file;
        } else {
            return new File(getUsrDataDir(), SSH_SCRIPT_FILE);
        }
    }

    /**
     * Returns a fixed value of 110.0, the same for every SSH node.
     */
    public double getIndex() {
        return 110.0;
    }

    public InternetAddress[] getHostname() {
        return hostname;
    }

    /**
     * The array is stored as given, and an empty or null array fails validation.
     */
    public void setHostname(InternetAddress[] hostname) {
        this.hostname = hostname;
        invalidate();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        invalidate();
    }

    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
        invalidate();
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * Returns one of the *_VERBOSE levels, 0 for debug up to 4 for fatal, unless something else
     * was set.
     */
    public int getVerboseType() {
        return verbose;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
        invalidate();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        invalidate();
    }

    public File getKeyfile() {
        return keyfile;
    }

    public void setKeyfile(File keyfile) {
        this.keyfile = keyfile;
        invalidate();
    }

    public String getPassPhrase() {
        return passphrase;
    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException for a malformed name, so both checks
     * end as an IllegalArgumentException with a localized message, and the stored charset stays
     * unchanged.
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

    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public void setPassPhrase(String passphrase) {
        this.passphrase = passphrase;
        invalidate();
    }

    public boolean isXForwarding() {
        return xForwarding;
    }

    public void setXForwarding(boolean xForwarding) {
        this.xForwarding = xForwarding;
    }

    public String getX11Host() {
        return x11Host;
    }

    public void setX11Host(String x11Host) {
        this.x11Host = x11Host;
    }

    public int getX11Port() {
        return x11Port;
    }

    public void setX11Port(int x11Port) {
        this.x11Port = x11Port;
    }

    public String getX11Cookie() {
        return x11Cookie;
    }

    public void setX11Cookie(String x11Cookie) {
        this.x11Cookie = x11Cookie;
    }

    /**
     * Multiplies value by unit, for example 2 and 3600 give 7200 seconds.
     */
    public int getTimerSeconds() {
        return this.timerValue * this.timerUnit;
    }

    /**
     * Packs value and unit into an Integer[2] returned as Object; setTimer expects the same
     * two-element shape back.
     */
    public Object getTimer() {
        Integer[] timerArr = new Integer[2];
        timerArr[0] = new Integer(this.timerValue);
        timerArr[1] = new Integer(this.timerUnit);
        return timerArr;
    }

    /**
     * Casts the argument to an array whose first two elements must be Integers; any other shape
     * throws a ClassCastException before any field changes.
     */
    public void setTimer(Object timer) {
        Object[] timerArr = (Object[]) timer;
        this.timerValue = ((Integer) timerArr[0]).intValue();
        this.timerUnit = ((Integer) timerArr[1]).intValue();

        // Keeps the inherited timeout in step with the stored pair; the seconds are the same
        // product as getTimerSeconds.
        this.setTimeout(this.timerValue * this.timerUnit);
    }

    public void setVerboseType(int verbose) {
        this.verbose = verbose;
    }

    public String getRemoteMountPoint() {
        return remoteMountPoint;
    }

    public void setRemoteMountPoint(String remoteMountPoint) {
        this.remoteMountPoint = remoteMountPoint;
        this.invalidate();
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Adds this node's attributes to the element built by the superclass; the constructor reads
     * the same attribute names.
     */
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        nodeElement.setAttribute(CHARSET_ATTR, charset);
        nodeElement.setEnumAttribute(TERMINATION_ATTR, termination);

        // Leaving the attribute out when null means the next load runs the old-script migration.
        if (scriptFile != null) {
            nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile.toString());
        }

        // A missing hostname is stored as an empty attribute
        if (hostname != null && hostname.length > 0) {
            // InternetAddress.toString joins the addresses with commas, which
            // InternetAddress.parse in the constructor splits again.
            nodeElement.setAttribute(HOSTNAME_ATTR, InternetAddress.toString(hostname));
        } else {
            nodeElement.setAttribute(HOSTNAME_ATTR, "");
        }
        nodeElement.setIntAttribute(PORTNUMBER_ATTR, port);

        nodeElement.setAttribute(USERNAME_ATTR, sshUser);

        nodeElement.setAttribute(AUTH_TYPE_ATTR, authType);

        nodeElement.setAttribute(PASSWORD_ATTR, password);

        nodeElement.setAttribute(REMOTE_MOUNT_POINT_ATTR, remoteMountPoint);

        nodeElement.setIntAttribute(TIMER_VALUE_ATTR, timerValue);
        nodeElement.setIntAttribute(TIMER_UNIT_ATTR, timerUnit);

        nodeElement.setIntAttribute(VERBOSE_ATTR, verbose);

        // The absolute path makes the key file independent of the working directory when reloaded.
        if (keyfile != null) {
            nodeElement.setAttribute(KEYFILE_ATTR, keyfile.getAbsolutePath());
        }
        nodeElement.setAttribute(PASSPHRASE_ATTR, passphrase);

        nodeElement.setBooleanAttribute(XFORWARDING_ATTR, xForwarding);
        nodeElement.setStringAttribute(X11HOST_ATTR, x11Host);
        nodeElement.setIntAttribute(X11PORT_ATTR, x11Port);
        nodeElement.setStringAttribute(X11COOKIE_ATTR, x11Cookie);

        // Each optional name is written only when non-null, which the setters guarantee for blank
        // input.
        if (idVar != null) {
            nodeElement.setAttribute(ID_VAR_ATTR, idVar);
        }

        if (userVar != null) {
            nodeElement.setAttribute(USER_VAR_ATTR, userVar);
        }

        if (prjVar != null) {
            nodeElement.setAttribute(PRJ_VAR_ATTR, prjVar);
        }

        if (outFileName != null) {
            nodeElement.setAttribute(OUT_FILE_NAME_ATTR, outFileName);
        }

        return nodeElement;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    public String getCharset() {
        return charset;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    public long getFileSizeBytes() {
        return (long) this.fileSizeValue * this.fileSizeUnit;
    }

    public Object getFilesize() {
        Integer[] fileSizeArr = new Integer[2];
        fileSizeArr[0] = new Integer(this.fileSizeValue);
        fileSizeArr[1] = new Integer(this.fileSizeUnit);
        return fileSizeArr;
    }

    public void setFilesize(Object fileSize) {
        Object[] fileSizeArr = (Object[]) fileSize;
        this.fileSizeValue = ((Integer) fileSizeArr[0]).intValue();
        this.fileSizeUnit = ((Integer) fileSizeArr[1]).intValue();
    }

    /**
     * Runs the inherited checks, then the script file, the data-node variable names, the output
     * file, the reserved names, the host, the user, the credentials, the mount point and the X11
     * cookie, in that order; each problem is added and nothing stops early.
     */
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);

        checkFileExistance(scriptFile, validator, SshGNodeEditor.SCRIPT_FILE_LABEL);

        // Each data node linked to the other input connector must have a non-blank name on port 1
        // that is not a reserved word.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(1, node.getIdObj());

                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
                } else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }

        boolean hasOutputVariables = false;
        // Output data nodes use port 3, and finding even one of them makes an output file name
        // required.
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {

                hasOutputVariables = true;

                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());

                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
                } else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }

        // getOutFileName is null for a blank name too, because setOutFileName stores blank input
        // as null.
        if (getOutFileName() == null && hasOutputVariables) {
            validator.addLogicError(MISSING_OUT_FILE_NAME, this);
        }

        if (idVar != null && RESERVED_WORDS.contains(idVar)) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
        }

        if (userVar != null && RESERVED_WORDS.contains(userVar)) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
        }

        if (prjVar != null && RESERVED_WORDS.contains(prjVar)) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
        }

        // A null or empty address array counts as a missing hostname.
        if ((getHostname() == null) || (getHostname().length == 0)) {
            validator.addLogicError(MISSING_SSHNODE_HOSTNAME_LABEL, this);
        }

        if ((getSshUser() == null) || (getSshUser().equals(""))) {
            validator.addLogicError(MISSING_SSHNODE_USERNAME_LABEL, this);
        }

        // For password login an empty password is an error; for key-file login a missing key file
        // is an error and an empty passphrase is only a warning.
        if (getAuthType().equals(PASSWD_AUTH_TYPE)) {
            if ((getPassword() == null) || (getPassword().equals(""))) {
                validator.addLogicError(MISSING_SSHNODE_PASSWORD_LABEL, this);
            }
        } else if (getAuthType().equals(KEYFILE_AUTH_TYPE)) {
            if ((getKeyfile() == null)) {
                validator.addLogicError(MISSING_SSHNODE_KEYFILE_LABEL, this);
            }
            if ((getPassPhrase() == null) || (getPassPhrase().equals(""))) {
                validator.addLogicWarning(MISSING_SSHNODE_PASSPHRASE_LABEL, this);
            }
        }

        if ((getRemoteMountPoint() == null) || (getRemoteMountPoint().equals(""))) {
            validator.addLogicError(MISSING_SSHNODE_REMOTE_MOUNTPOINT, this);
        }

        // An empty cookie is allowed; otherwise it must be exactly 32 characters.
        if (isXForwarding()) {
            if (!getX11Cookie().isEmpty()) {
                if (getX11Cookie().length() != 32) {
                    validator.addLogicError(ILLEGAL_X11_COOKIE_LENGTH, this);
                }
            }
        }
    }

    /**
     * Compares exact classes, so only Double and String data can come in, not subclasses or other
     * Number types.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class || dataType == String.class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class || dataType == String.class;
    }

    /**
     * Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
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

    /**
     * Blank or whitespace-only input is stored as null, so validate and toXMLElement treat it as
     * unset.
     */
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

    /**
     * Stores null for blank input, so a whitespace-only name still raises the missing output file
     * error when output data nodes exist.
     */
    public void setOutFileName(String outFileName) {
        if (outFileName == null || outFileName.trim().equals("")) {
            this.outFileName = null;
        } else {
            this.outFileName = outFileName;
        }
    }

    public String getIdVar() {
        return this.idVar;
    }

    public String getUserVar() {
        return this.userVar;
    }

    public String getPrjVar() {
        return this.prjVar;
    }

    /**
     * Returns null when no output file name is set.
     */
    public String getOutFileName() {
        return this.outFileName;
    }

}
