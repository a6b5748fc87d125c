/*
 * A workflow node that names a script file, keeps three variable names (defaults DESIGN_ID,
 * VELROTIX_USER, PROJECT_NAME) and a debug flag, and reads and writes them as XML attributes.
 * validate checks that the script file exists and that each connected DataNode's port name is
 * present and not in RESERVED_WORDS. It runs the same reserved-word check on the three variable
 * names. The node accepts only Double, String, double[] and double[][] data, and it returns an
 * icon for the requested size.
 */
package it.velrotix.integration.scilab.workflow;

import it.velrotix.integration.scilab.workflow.gui.swing.ScilabGNodeEditor;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class ScilabNode extends ExitApplicationNode {

    /**
     * Matching is exact and case sensitive on the untrimmed name, so "End" or " end" is not
     * treated as reserved.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    static {
        RESERVED_WORDS.add("break");
        RESERVED_WORDS.add("case");
        RESERVED_WORDS.add("catch");
        RESERVED_WORDS.add("continue");
        RESERVED_WORDS.add("else");
        RESERVED_WORDS.add("elseif");
        RESERVED_WORDS.add("end");
        RESERVED_WORDS.add("for");
        RESERVED_WORDS.add("function");
        RESERVED_WORDS.add("global");
        RESERVED_WORDS.add("if");
        RESERVED_WORDS.add("persistent");
        RESERVED_WORDS.add("return");
        RESERVED_WORDS.add("switch");
        RESERVED_WORDS.add("try");
        RESERVED_WORDS.add("while");
        RESERVED_WORDS.add("pi");
        RESERVED_WORDS.add("inf");
        RESERVED_WORDS.add("eps");
        RESERVED_WORDS.add("real");
        RESERVED_WORDS.add("min");
        RESERVED_WORDS.add("max");
        RESERVED_WORDS.add("not");
        RESERVED_WORDS.add("or");
        RESERVED_WORDS.add("and");
    }

    /**
     * All four icons and both message prefixes are loaded once, when the class is initialised.
     */
    public static final ImageIcon ICON16 = ScilabNodeManager
            .getIcon("scilab.icon.16");

    public static final ImageIcon ICON24 = ScilabNodeManager
            .getIcon("scilab.icon.24");

    private static final ImageIcon ICON36 = ScilabNodeManager
            .getIcon("scilab.icon.36");

    private static final ImageIcon ICON48 = ScilabNodeManager
            .getIcon("scilab.icon.48");

    private static final String DESIGN_ID = "DESIGN_ID";

    private static final String VELROTIX_USER = "VELROTIX_USER";

    private static final String PROJECT_NAME = "PROJECT_NAME";

    private static final String MISSING_VAR_NAME = ScilabNodeManager
            .getString("scilab.error.missing.name.io.variable");

    private static final String ILLEGAL_VAR_NAME = ScilabNodeManager
            .getString("scilab.error.illegal.name.iovar");

    private static final String PREFIX = "Scilab";

    public static final String SCRIPT_ATTR = "script";

    public static final String DEBUG_ATTR = "debug";

    public static final String ID_VAR_ATTR = "idvar";

    public static final String USER_VAR_ATTR = "uservar";

    public static final String PRJ_VAR_ATTR = "prjvar";

    private URI script;

    /**
     * The XML constructor falls back to these same defaults when an attribute is missing.
     */
    private String idVar = DESIGN_ID;

    private String userVar = VELROTIX_USER;

    private String prjVar = PROJECT_NAME;

    private boolean debug = false;

    public ScilabNode(WorkflowGeometry workflowGeometry, int subsystem, int x,
                      int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    /**
     * script stays null when the XML has no script attribute; the other four values always get a
     * value, either read or defaulted.
     */
    public ScilabNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
            throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        if (nodeElement.getStringAttribute(SCRIPT_ATTR) != null) {
            script = NodeFileURIHandler.fromString(nodeElement
                    .getStringAttribute(SCRIPT_ATTR));
        }
        debug = nodeElement.getBooleanAttribute(DEBUG_ATTR, false);
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
    }

    public URI getScript() {
        return script;
    }

    public void setScript(URI script) {
        this.script = script;
        // Only setScript calls invalidate; the variable-name and debug setters change state
        // without it.
        invalidate();
    }

    public double getIndex() {
        return 110;
    }

    public void setIdVar(final String name) {
        // A null or blank name, e.g. "  ", is stored as null. toXMLElement then omits the idvar
        // attribute, so reloading gives DESIGN_ID again. A non-blank name is stored untrimmed.
        if (name != null && !name.trim().equals("")) {
            idVar = name;
        } else {
            idVar = null;
        }
    }

    public void setUserVar(final String name) {
        if (name != null && !name.trim().equals("")) {
            userVar = name;
        } else {
            userVar = null;
        }
    }

    public void setDebugMode(final boolean debug) {
        this.debug = debug;
    }

    public void setPrjVar(final String name) {
        if (name != null && !name.trim().equals("")) {
            prjVar = name;
        } else {
            prjVar = null;
        }
    }

    public boolean isDebugMode() {
        return debug;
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

    /**
     * Compares exact classes, so subclasses and types such as Integer or float[] are rejected;
     * outputs accept the same four types.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class || dataType == String.class
               || dataType == double[].class || dataType == double[][].class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class || dataType == String.class
               || dataType == double[].class || dataType == double[][].class;
    }

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // Attributes are written only for non-null values, which lets the XML constructor restore
        // the defaults on load.
        if (script != null) {
            nodeElement.setStringAttribute(SCRIPT_ATTR, script.toString());
        }
        nodeElement.setBooleanAttribute(DEBUG_ATTR, debug);
        if (idVar != null) {
            nodeElement.setAttribute(ID_VAR_ATTR, idVar);
        }
        if (userVar != null) {
            nodeElement.setAttribute(USER_VAR_ATTR, userVar);
        }
        if (prjVar != null) {
            nodeElement.setAttribute(PRJ_VAR_ATTR, prjVar);
        }
        return nodeElement;
    }

    @Override
    public void validate(LogicValidator validator) {
        // Runs the parent's checks before the script-specific ones, so its errors are listed
        // first.
        super.validate(validator);
        checkFileExistance(script, validator,
                ScilabGNodeEditor.SCRIPT_FILE);

        // check iovariables (port type 1: input, port type 3: output)
        for (Node node : getInNodes(this.getOtherInputConnector())) {
            // Only DataNode neighbours are checked; other connected node types are skipped.
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(
                        1, node.getIdObj());
                // A missing port or an all-blank name reports the neighbour node's name; otherwise
                // the raw port name is checked against the reserved words.
                if (stringPort == null
                    || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": "
                                            + node.getName(), this);

                } else {
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": "
                                                + stringPort.getName(), this);
                    }
                }
            }
        }
        // Repeats the input check for output connections.
        for (Node node : getOutNodes(this.getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(
                        3, node.getIdObj());
                if (stringPort == null
                    || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": "
                                            + node.getName(), this);

                } else {
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": "
                                                + stringPort.getName(), this);
                    }
                }
            }
        }
        // check reserved word in the scripts param
        if (idVar != null && RESERVED_WORDS.contains(idVar)) {
            // Null names are skipped, and each reserved name adds its own error, so all three can
            // be reported in one pass.
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
        }
        if (userVar != null && RESERVED_WORDS.contains(userVar)) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
        }
        if (prjVar != null && RESERVED_WORDS.contains(prjVar)) {
            validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
        }
    }

    public ImageIcon getIcon(int iconSize) {
        // Any other size, e.g. 32, falls back to the 24-pixel icon.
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
