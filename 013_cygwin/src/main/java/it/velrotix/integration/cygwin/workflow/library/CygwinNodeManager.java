/*
 * Registers a Cygwin shell-script node type with the workflow node library. It supplies the
 * tooltip, icons and help set from a resource bundle, plus one lazily created shared configuration
 * editor, and it offers local and remote preferences only on Windows. When a workflow is loaded,
 * canReadNode also accepts legacy shell script nodes on Windows. readNode then rewrites the node
 * XML in place before building a CygwinNode from it. The rewrite retypes legacy nodes, maps
 * numeric line-termination codes to LineSeparator values, and turns INPUTVAR/OUTPUTVAR children
 * into PORT_MAPPING children; grid runs go through CygwinIntegration and a helper wrapping the
 * node.
 */
package it.velrotix.integration.cygwin.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.cygwin.CygwinUtils;
import it.velrotix.integration.cygwin.job.CygwinIntegration;
import it.velrotix.integration.cygwin.job.CygwinIntegrationHelper;
import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.gui.swing.CygwinGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class CygwinNodeManager extends JobAgentIntegrationNodeManager {

    private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
    private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
    private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";

    private static final String LICENSE_KEY = "cygwin";

    /**
     * Numeric codes found in legacy XML: language 0 means shell, and termination -1, 0 and 1 mean
     * platform, DOS and UNIX.
     */
    private static final int V3_SCRIPTNODE_LANGUAGE_SHELL = 0;
    private static final int V3_TERMINATION_PLATFORM_MODE = -1;
    private static final int V3_TERMINATIONDOS_MODE = 0;
    private static final int V3_TERMINATIONUNIX_MODE = 1;

    /**
     * Environment variable names written into the idvar, uservar and prjvar attributes of
     * converted legacy nodes.
     */
    private static final String V3_SCRIPTJOB_ID_VAR = "DESIGN_ID";
    private static final String V3_SCRIPTJOB_USER_VAR = "VELROTIX_USER";
    private static final String V3_SCRIPTJOB_PRJ_VAR = "PROJECT_NAME";

    /**
     * Legacy child tags, where varid names a node id in the geometry and varname becomes the port
     * name.
     */
    private static final String V3_INPUT_TAG = "INPUTVAR";
    private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
    private static final String V3_NAME_ATTR = "varname";
    private static final String V3_VAR_ATTR = "varid";

    private static final ClassLoader CLASS_LOADER = CygwinNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle("it.velrotix.integration.cygwin.resources.cygwin");
    /**
     * Resolved once at class initialisation, so a key missing from the bundle makes ResourceBundle
     * throw MissingResourceException while the class loads.
     */
    private static final String TOOLTIP = getString("cygwin.tooltip");
    private static final String HELPSET = getString("cygwin.helpset");
    private static final CygwinUtils PREFERENCES = new CygwinUtils();

    /**
     * Static, so one editor is shared by every manager instance.
     */
    private static NodeConfigurationEditor editor;

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The key is first resolved in the bundle to a resource path, which is then looked up
        // through this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    /**
     * Built on first request; later calls, from any instance, return the same editor.
     */
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (editor == null) {
            editor = new CygwinGNodeEditor();
        }
        return editor;
    }

    public static CygwinUtils getNodePreferences() {
        return PREFERENCES;
    }

    /**
     * Only the WIN family is accepted; getRemotePreferences uses this to decide whether to build
     * preferences.
     */
    public boolean isOSValid(OSUtils.OSFamily os) {
        return os.equals(OSUtils.OSFamily.WIN);
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Callers get null rather than preferences when the current OS is not accepted.
        return isCurrentOSValid() ? PREFERENCES : null;
    }

    public Class<CygwinNode> getNodeClass() {
        return CygwinNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_SCRIPTS;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return CygwinNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return CygwinNode.ICON16;
    }

    /**
     * Handles nodes already of the current type whose termination is still stored as an integer.
     * "0" becomes DOS, "1" becomes UNIX, and any other integer, such as "-1", becomes
     * PLATFORM_DEPENDENT. A value that does not parse, such as an enum name already written, is
     * left untouched.
     */
    private void fixIntermediateV4LineTermination(XMLElement nodeXML) {
        String terminationString = nodeXML.getStringAttribute("termination");
        if (terminationString != null) {
            try {
                int terminationCode = Integer.parseInt(terminationString);
                switch (terminationCode) {
                case V3_TERMINATIONDOS_MODE:
                    nodeXML.setEnumAttribute("termination", LineSeparator.DOS);
                    break;
                case V3_TERMINATIONUNIX_MODE:
                    nodeXML.setEnumAttribute("termination", LineSeparator.UNIX);
                    break;
                default:
                    nodeXML.setEnumAttribute("termination", LineSeparator.PLATFORM_DEPENDENT);
                    break;
                }
            } catch (NumberFormatException ex) {
                // noop
            }
        }
    }

    /**
     * Turns a legacy script node into this node type. For example, a node named prep gets
     * outfilename "prep.env".
     */
    private void convertVersion3CygwinNode(XMLElement nodeXML) {
        nodeXML.setStringAttribute("type", CygwinNode.class.getName());
        nodeXML.removeAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR);
        nodeXML.setStringAttribute("outfilename", Node.getNodeNameFromXML(nodeXML) + ".env");

        // A missing attribute defaults to -1, which resolves the host's line.separator property at
        // load time. This differs from the intermediate fix, which stores PLATFORM_DEPENDENT. An
        // unknown code is only logged, and the raw integer stays in place.
        int termination = nodeXML.getIntAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, V3_TERMINATION_PLATFORM_MODE);
        switch (termination) {
        case V3_TERMINATION_PLATFORM_MODE:
            nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR,
                    LineSeparator.getLineSeparator(System.getProperty("line.separator")));
            break;
        case V3_TERMINATIONDOS_MODE:
            nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.DOS);
            break;
        case V3_TERMINATIONUNIX_MODE:
            nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.UNIX);
            break;
        default:
            Logger.getLogger(getClass().getPackage().getName()).warning("Unrecognized termination: " + termination);
        }

        nodeXML.setStringAttribute("idvar", V3_SCRIPTJOB_ID_VAR);
        nodeXML.setStringAttribute("uservar", V3_SCRIPTJOB_USER_VAR);
        nodeXML.setStringAttribute("prjvar", V3_SCRIPTJOB_PRJ_VAR);
    }

    /**
     * True only for the legacy class name, language 0 (an absent attribute counts as 0) and a
     * Windows host; a parse error gives false.
     */
    private boolean isVersion3CygwinNode(XMLElement nodeXML) {
        boolean v3 = false;

        String className = nodeXML.getStringAttribute("type");
        if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
            try {
                v3 = (V3_SCRIPTNODE_LANGUAGE_SHELL == nodeXML.getIntAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR, 0));
                v3 = v3 && ShellEnvironment.isWindowsSystem();
            } catch (XMLParseException ex) {
                // noop
            }
        }

        return v3;
    }

    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Widens the superclass check so legacy shell script nodes are read by this manager too.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3CygwinNode(nodeXML);
    }

    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
            throws Exception {
        // Only the type attribute is compared here, so language and OS are not checked again
        // before conversion.
        String className = nodeXML.getStringAttribute("type");
        if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
            convertVersion3CygwinNode(nodeXML);
        } else {
            fixIntermediateV4LineTermination(nodeXML);
        }

        // These locals are reused across children; a missing varid yields node id 0.
        Integer nodeId = 0;
        String name = "";
        Class dataClass = null;
        for (XMLElement childXML : nodeXML.getChildren()) {
            if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                // The legacy child is removed even when its referenced node is absent from the
                // geometry, so references to unknown ids are dropped.
                nodeXML.removeChild(childXML);
                nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                if (xmlGeometry.contains(nodeId)) {
                    name = childXML.getStringAttribute(V3_NAME_ATTR);
                    XMLElement portMapping = new XMLElement();
                    portMapping.setName("PORT_MAPPING");
                    // Inputs use connector 1. For example, INPUTVAR varid=7 varname=X becomes
                    // PORT_MAPPING connector=1 nodeid=7, holding a NamePort named X typed by node
                    // 7's data class.
                    portMapping.setIntAttribute("connector", 1);
                    portMapping.setIntAttribute("nodeid", nodeId);
                    dataClass = xmlGeometry.getDataClass(nodeId);
                    Port port = new NamePort(dataClass, name);
                    portMapping.addChild(port.toXMLElement());
                    nodeXML.addChild(portMapping);
                }
            } else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                nodeXML.removeChild(childXML);
                nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                if (xmlGeometry.contains(nodeId)) {
                    name = childXML.getStringAttribute(V3_NAME_ATTR);
                    XMLElement portMapping = new XMLElement();
                    portMapping.setName("PORT_MAPPING");
                    // Outputs use connector 3; otherwise the mapping is built as for inputs.
                    portMapping.setIntAttribute("connector", 3);
                    portMapping.setIntAttribute("nodeid", nodeId);
                    dataClass = xmlGeometry.getDataClass(nodeId);
                    Port port = new NamePort(dataClass, name);
                    portMapping.addChild(port.toXMLElement());
                    nodeXML.addChild(portMapping);
                }
            }
        }

        // The node is constructed from the rewritten XML, so conversion must finish before this
        // point.
        return new CygwinNode(workflowGeometry, nodeXML);
    }

    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        return new Color(94, 255, 69); // green
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        // The x64 flag passes through to the remote preferences; for non-Windows targets the
        // result is null.
        if (isOSValid(os)) {
            return new CygwinUtils(os, x64);
        } else {
            return null;
        }
    }

    public Class<CygwinIntegration> getIntegrationClass() {
        return CygwinIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast requires the grid node to be a CygwinNode; any other type throws
        // ClassCastException.
        return new CygwinIntegrationHelper((CygwinNode) applicationNode);
    }
}
