/*
 * A workflow node that keeps a session file, a response file, a charset and a line terminator,
 * reads them from an XML element and writes them back to one. It picks a driver script name by
 * operating system, placed either in the user data directory or in the temp directory. Validation
 * checks the executable returned by MetaPostUtils, the two files and the parameter names of
 * connected data nodes. The node takes no input data and offers only Double or double[] output.
 */
package it.velrotix.integration.metapost.workflow;

import it.velrotix.integration.metapost.MetaPostUtils;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Settings read in the XML constructor are written back in toXMLElement under the same attribute
 * names, so the two methods must change together.
 */
public class MetaPostNode extends ExitApplicationNode {
    public static final ImageIcon ICON16 = MetaPostNodeManager.getIcon("metapost.icon.16");
    public static final ImageIcon ICON24 = MetaPostNodeManager.getIcon("metapost.icon.24");
    public static final ImageIcon ICON36 = MetaPostNodeManager.getIcon("metapost.icon.36");
    public static final ImageIcon ICON48 = MetaPostNodeManager.getIcon("metapost.icon.48");

    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String RELATIVE_ATTR = "relative";
    public static final String SESSION_ATTR = "session";
    public static final String RESPONSE_FILE_ATTR = "response";
    public static final String RESULT_NAME_ATTR = "result";
    public static final String KEEP_ALIVE_ATTR = "keepalive";

    public static final String LAUNCHER_ATTR = "launcher";

    public static final String US_ASCII = "US-ASCII";

    public static final String PREFIX = "METAPOST";
    public static final String INTROSPECTION_FILE = "introspection.xml";
    public static final String DRIVER_NAME_WIN = "metapostdriver.bat";
    public static final String DRIVER_NAME_UNIX = "metapostdriver.sh";

    public static final String DRIVER_RESOURCE_WIN = MetaPostNodeManager
            .getString("metapost.driver.file.win");
    public static final String DRIVER_RESOURCE_UNIX = MetaPostNodeManager
            .getString("metapost.driver.file.unix");

    // prefs
    public static final String CHECK_PREFS_LABEL = MetaPostNodeManager
            .getString("metapost.warning.prefs.check");
    public static final String SESSION_FILE = MetaPostNodeManager
            .getString("metapost.label.prefs.sessionfile");
    public static final String RESPONSE_FILE = MetaPostNodeManager
            .getString("metapost.label.prefs.responsefile");

    private static final String CHARSET_NOT_SUPPORTED = MetaPostNodeManager
            .getString("metapost.error.charset.unsupported");

    private static final String ILLEGAL_CHARSET = MetaPostNodeManager
            .getString("metapost.error.charset.illegal");

    private static final String MISSING_SESSION_FILE = MetaPostNodeManager
            .getString("metapost.error.session.file");
    private static final String MISSING_RESPONSE_FILE = MetaPostNodeManager
            .getString("metapost.error.response.file");
    private static final String MISSING_METAPOST_PARAMETER = MetaPostNodeManager
            .getString("metapost.error.parameter");
    private static final String MISSING_METAPOST_PARAMETER_EXE_FILE = MetaPostNodeManager
            .getString("metapost.error.exe.file");

    private URI sessionFile;
    private URI responseFile;

    /**
     * The default charset is US-ASCII; setCharset checks a name before storing it, while the XML
     * constructor stores the attribute as read.
     */
    private String charset = US_ASCII;

    /**
     * The default terminator comes from the JVM's line.separator property when the node is built,
     * and the XML constructor falls back to it when the attribute is absent.
     */
    private LineSeparator termination =
            LineSeparator.getLineSeparator(System.getProperty("line.separator"));

    public MetaPostNode(final WorkflowGeometry graph, final int inputs, final int posx, final int posy) {
        super(graph, PREFIX, inputs, posx, posy);
    }

    public MetaPostNode(final WorkflowGeometry containerGraph, final XMLElement e) throws IllegalArgumentException {
        super(containerGraph, e);
        // A file URI is set only when its attribute is present; otherwise the field stays null,
        // and validation and serialization both handle null.
        if (e.getStringAttribute(SESSION_ATTR) != null) {
            sessionFile = NodeFileURIHandler.fromString(e.getStringAttribute(SESSION_ATTR));
        }
        if (e.getStringAttribute(RESPONSE_FILE_ATTR) != null) {
            responseFile = NodeFileURIHandler.fromString(e.getStringAttribute(RESPONSE_FILE_ATTR));
        }
        // The current terminator is passed as the default, so a missing termination attribute
        // keeps the platform value.
        this.termination =
                e.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, this.termination);
        // The charset is read directly, not through setCharset, so Charset.isSupported is not
        // called here.
        this.charset = e.getStringAttribute(CHARSET_ATTR, US_ASCII);
    }

    /**
     * The script name follows the OS, and the file sits in the user data directory. setExecutable
     * returns false for a file that does not exist yet, and that result is ignored, so the
     * returned File may not exist.
     */
    public File getCustomDriverFile() {
        File customDriver;
        if (ShellEnvironment.isWindowsSystem()) {
            customDriver = new File(getUsrDataDir(), DRIVER_NAME_WIN);
        } else {
            customDriver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
        }
        customDriver.setExecutable(true);
        return customDriver;
    }

    /**
     * Same choice of script name as getCustomDriverFile, but resolved in the node's temp
     * directory.
     */
    public File getDriverFile() {
        File driver;
        if (ShellEnvironment.isWindowsSystem()) {
            driver = new File(getTempDir(), DRIVER_NAME_WIN);
        } else {
            driver = new File(getTempDir(), DRIVER_NAME_UNIX);
        }
        driver.setExecutable(true);
        return driver;
    }

    /**
     * An unsupported name and a malformed name, which Charset.isSupported reports by throwing
     * IllegalCharsetNameException, both become IllegalArgumentException with a localized message;
     * on either failure the stored charset is left unchanged.
     */
    public void setCharset(final String value) throws IllegalArgumentException {
        try {
            if (!Charset.isSupported(value)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException ex) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = value;
    }

    public String getCharset() {
        return this.charset;
    }

    public URI getSessionFile() {
        return sessionFile;
    }

    public void setSessionFile(final URI sessionFile) {
        this.sessionFile = sessionFile;
        // invalidate() marks the node as changed after a file change; setTermination does not call
        // it.
        invalidate();
    }

    public URI getResponseFile() {
        return responseFile;
    }

    public void setResponseFile(final URI responseFile) {
        this.responseFile = responseFile;
        invalidate();
    }

    public LineSeparator getTermination() {
        return termination;
    }

    public void setTermination(final LineSeparator termination) {
        this.termination = termination;
    }

    public File getIntrospectionFile() {
        return new File(getUsrDataDir(), INTROSPECTION_FILE);
    }

    @SuppressWarnings("rawtypes")
    public boolean acceptOutputData(final Class classps) {
        // Classes are compared by identity, so only Double and double[] are accepted, and any
        // other class, such as Integer, is rejected.
        return classps == Double.class || classps == double[].class;
    }

    @SuppressWarnings("rawtypes")
    public boolean acceptInputData(final Class classps) {
        // The node refuses every input data type.
        return false;
    }

    public ImageIcon getIcon(final int size) {
        // Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon; for example, 32
        // returns ICON24.
        switch (size) {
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

    @Override
    public void validate(final LogicValidator validator) {
        super.validate(validator);
        // A missing, non-existent or non-executable executable is reported as an error only when
        // the node does not use the grid system.
        if (MetaPostUtils.getMetaPostExeFile() == null
                || !MetaPostUtils.getMetaPostExeFile().exists()
                || !MetaPostUtils.getMetaPostExeFile().canExecute()) {
            if (!useGridSystem()) {
                validator.addLogicError(MISSING_METAPOST_PARAMETER_EXE_FILE, this);
            }
        }
        // The inherited check receives each URI, which may be null, together with the preference
        // label used in its messages.
        checkFileExistance(sessionFile, validator, SESSION_FILE);
        checkFileExistance(responseFile, validator, RESPONSE_FILE);

        Node node;
        // For each DataNode on the other output connector, port 3 is looked up by that node's id.
        // An absent port or a blank name, for example "  " which trims to empty, adds an error
        // that names the data node.
        for (Iterator iterator = getOutNodes(getOtherOutputConnector()).iterator(); iterator.hasNext();) {
            node = (Node) iterator.next();
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_METAPOST_PARAMETER + ": "
                            + node.getName(), this);
                }
            }
        }

    }

    /**
     * Only the bare file name is compared with the design file names of FileNode inputs, so
     * /a/b/x.mp matches "x.mp" whatever its directory. Inputs of other node types are skipped.
     */
    private boolean existsFile(final File file) {
        for (Node inNode : getInNodes()) {
            if (inNode instanceof FileNode) {
                ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
                for (String df : filesList) {
                    if (file.getName().equals(df)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public XMLElement toXMLElement() {
        // Base attributes come first. Charset and termination are always written, and the two file
        // URIs only when they are not null, matching the checks in the XML constructor.
        XMLElement e = super.toXMLElement();
        e.setAttribute(CHARSET_ATTR, getCharset());
        e.setEnumAttribute(TERMINATION_ATTR, getTermination());
        if (sessionFile != null)
            e.setStringAttribute(SESSION_ATTR, sessionFile.toString());
        if (responseFile != null)
            e.setStringAttribute(RESPONSE_FILE_ATTR, responseFile.toString());
        return e;
    }
}
