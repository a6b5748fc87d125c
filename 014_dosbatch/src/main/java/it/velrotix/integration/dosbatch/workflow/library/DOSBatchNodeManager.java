/*
 * Registers a Windows-only batch-script node type with the workflow library and supplies its
 * resources, icons, help set, editor, preferences, license key and grid integration. When a
 * workflow is loaded it accepts either its own node type or an older script node whose language
 * attribute marks it as batch. Before the node is built, the XML is rewritten in place. Old script
 * nodes get a new type, output file name, line termination and variable names. Other nodes have a
 * numeric termination code turned into a line-separator value. Old input and output variable
 * children become port mappings.
 */
package it.velrotix.integration.dosbatch.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.dosbatch.DOSBatchUtils;
import it.velrotix.integration.dosbatch.job.DOSBatchIntegration;
import it.velrotix.integration.dosbatch.job.DOSBatchIntegrationHelper;
import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.gui.swing.DOSBatchGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.LineSeparator;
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

/**
 * Node manager.
 *
 */
public class DOSBatchNodeManager extends JobAgentIntegrationNodeManager {

    /**
     * These identify the older script node format: its class name and the language attribute value
     * that marks it as a batch script.
     */
    private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
    private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
    private static final int V3_SCRIPTNODE_LANGUAGE_DOSBATCH = 1;

    /**
     * These are the old numeric termination codes (-1 platform, 0 DOS, 1 Unix), read both by the
     * old-node converter and by the intermediate termination fix.
     */
    private static final int V3_TERMINATION_PLATFORM_MODE = -1;
    private static final int V3_TERMINATIONDOS_MODE = 0;
    private static final int V3_TERMINATIONUNIX_MODE = 1;
    private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";

    /**
     * These are the environment variable names written into the pwdvar, idvar, uservar and prjvar
     * attributes when an old node is converted.
     */
    private static final String V3_DOSBATHJOB_CWD_VAR = "APPL_PWD";
    private static final String V3_DOSBATHJOB_ID_VAR = "DESIGN_ID";
    private static final String V3_DOSBATHJOB_USER_VAR = "VELROTIX_USER";
    private static final String V3_DOSBATHJOB_PRJ_VAR = "PROJECT_NAME";

    /**
     * These are the child tags and attributes of old variable declarations that readNode turns
     * into PORT_MAPPING children.
     */
    private static final String V3_INPUT_TAG = "INPUTVAR";
    private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
    private static final String V3_NAME_ATTR = "varname";
    private static final String V3_VAR_ATTR = "varid";
    
    private static final String LICENSE_KEY = "dosbatch";

    private static final ClassLoader CLASS_LOADER = DOSBatchNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.dosbatch.resources.dosbatch");
    private static final String TOOLTIP = DOSBatchNodeManager.getString("dosbatch.tooltip");
    private static final String HELPSET = DOSBatchNodeManager.getString("dosbatch.helpset");
    private static final DOSBatchUtils PREFERENCES = new DOSBatchUtils();
    /**
     * The editor is created lazily on first request and held statically, so every manager instance
     * shares the same editor.
     */
    private static NodeConfigurationEditor editor;

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The key is first resolved through the resource bundle to a resource path, which is then
        // loaded with this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(DOSBatchNodeManager.getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (null == editor) {
            editor = new DOSBatchGNodeEditor();
        }
        return editor;
    }

    public static DOSBatchUtils getNodePreferences() {
        return PREFERENCES;
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        // Only the WIN family is accepted, which also decides whether getRemotePreferences returns
        // anything.
        return os.equals(OSUtils.OSFamily.WIN);
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Callers get null on an invalid OS and must handle it.
        return isCurrentOSValid() ? PREFERENCES : null;
    }

    public Class<DOSBatchNode> getNodeClass() {
        return DOSBatchNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_SCRIPTS;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return DOSBatchNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return DOSBatchNode.ICON16;
    }

    /**
     * Only for intermediate v4 nodes.
     * Converts a numeric termination code into a line separator value.
     * @param nodeXML
     */
    private void fixIntermediateV4LineTermination(XMLElement nodeXML) {
        // For example, "1" becomes UNIX and "0" becomes DOS, while "-1" or any other integer such
        // as "7" becomes PLATFORM_DEPENDENT. A missing attribute or a non-numeric value, such as
        // one already written as an enum, is left unchanged.
        String terminationString = nodeXML.getStringAttribute("termination");
        if (terminationString != null) {
            try {
                int terminationCode = Integer.parseInt(terminationString);
                switch (terminationCode) {
                    case V3_TERMINATIONUNIX_MODE:
                        nodeXML.setEnumAttribute("termination", LineSeparator.UNIX);
                        break;
                    case V3_TERMINATIONDOS_MODE:
                        nodeXML.setEnumAttribute("termination", LineSeparator.DOS);
                        break;
                    // The default label sits before the platform case and falls through into it,
                    // so unknown codes map to platform-dependent.
                    default:
                    case V3_TERMINATION_PLATFORM_MODE:
                        nodeXML.setEnumAttribute("termination", LineSeparator.PLATFORM_DEPENDENT);
                        break;
                }
            } catch (NumberFormatException ex) {
                // not a numeric code, left as is
            }
        }
    }

    /**
     * Turns a v3 scriptnode into a dosbatchnode. 
     */
    private void convertVersion3DOSBatchNode(XMLElement nodeXML) {
        // The type is rewritten so the node is built as a DOSBatchNode.
        nodeXML.setStringAttribute("type", DOSBatchNode.class.getName());

        nodeXML.removeAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR);
        // The output file is named after the node, so a node called "prep" gets "prep.env".
        nodeXML.setStringAttribute("outfilename", Node.getNodeNameFromXML(nodeXML) + ".env");

        // A missing attribute counts as platform mode. That mode is resolved to the separator of
        // the JVM doing the conversion, not stored as platform-dependent. Unlike the intermediate
        // fix, an unknown code only logs a warning and leaves the attribute numeric.
        int termination = nodeXML.getIntAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, V3_TERMINATION_PLATFORM_MODE);
        switch (termination) {
            case V3_TERMINATION_PLATFORM_MODE:
                nodeXML.setEnumAttribute("termination",
                        LineSeparator.getLineSeparator(System.getProperty("line.separator")));
                break;
            case V3_TERMINATIONDOS_MODE:
                nodeXML.setEnumAttribute("termination", LineSeparator.DOS);
                break;
            case V3_TERMINATIONUNIX_MODE:
                nodeXML.setEnumAttribute("termination", LineSeparator.UNIX);
                break;
            default:
                Logger.getLogger(getClass().getPackage().getName()).warning("Unrecognized termination: " + termination);
                break;
        }

        nodeXML.setStringAttribute("pwdvar", V3_DOSBATHJOB_CWD_VAR);
        nodeXML.setStringAttribute("idvar", V3_DOSBATHJOB_ID_VAR);
        nodeXML.setStringAttribute("uservar", V3_DOSBATHJOB_USER_VAR);
        nodeXML.setStringAttribute("prjvar", V3_DOSBATHJOB_PRJ_VAR);
    }

    private boolean isVersion3DosBatchNode(XMLElement nodeXML) {
        boolean returnValue = false;
        // This assumes the element carries a type attribute.
        String className = nodeXML.getStringAttribute("type");
        if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
            try {
                // A missing language attribute defaults to 0, which reads as not batch. A
                // non-numeric value raises XMLParseException, which is also treated as false.
                returnValue = (DOSBatchNodeManager.V3_SCRIPTNODE_LANGUAGE_DOSBATCH == nodeXML.getIntAttribute(
                    DOSBatchNodeManager.V3_SCRIPTNODE_LANGUAGE_ATTR, 0));
            } catch (XMLParseException ex) {
                // not a dosbatch
            }
        }
        return returnValue;
    }

    /**
     * Returns true if super or the node is a v3Scriptnode configured as dosbatch.
     */
    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // The superclass check runs first, and the old-node inspection runs only when it fails.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3DosBatchNode(nodeXML);
    }

    @SuppressWarnings("unchecked")
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
            throws Exception {
        // v3 script nodes are converted, other nodes get their line termination fixed;
        // v3 variables (varname, varid) become port mappings
        String className = nodeXML.getStringAttribute("type");
        // Only the type is checked here, because canReadNode has already screened the language.
        if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
            convertVersion3DOSBatchNode(nodeXML);
        } else {
            fixIntermediateV4LineTermination(nodeXML);
        }

        for (XMLElement childXML : nodeXML.getChildren()) {
            if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                // Each old variable child is removed whether or not a mapping replaces it. A
                // missing varid defaults to 0.
                nodeXML.removeChild(childXML);
                // Input mapping
                Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                // Only variables whose node id exists in the geometry become mappings, and the
                // rest are dropped.
                if (xmlGeometry.contains(nodeId)) {
                    String name = childXML.getStringAttribute(V3_NAME_ATTR);
                    XMLElement portMapping = new XMLElement();
                    portMapping.setName("PORT_MAPPING");
                    // Connector 1 marks inputs; the output branch below uses 3.
                    portMapping.setIntAttribute("connector", 1);
                    portMapping.setIntAttribute("nodeid", nodeId);
                    // The port takes its data class from the referenced node and its name from
                    // varname.
                    Class dataClass = xmlGeometry.getDataClass(nodeId);
                    Port port = new NamePort(dataClass, name);
                    portMapping.addChild(port.toXMLElement());
                    nodeXML.addChild(portMapping);
                }
            } else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                nodeXML.removeChild(childXML);
                // This mirrors the input branch: the child is removed, unknown ids are skipped,
                // and the mapping uses connector 3.
                Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                if (xmlGeometry.contains(nodeId)) {
                    String name = childXML.getStringAttribute(V3_NAME_ATTR);
                    XMLElement portMapping = new XMLElement();
                    portMapping.setName("PORT_MAPPING");
                    portMapping.setIntAttribute("connector", 3);
                    portMapping.setIntAttribute("nodeid", nodeId);
                    Class dataClass = xmlGeometry.getDataClass(nodeId.intValue());
                    Port port = new NamePort(dataClass, name);
                    portMapping.addChild(port.toXMLElement());
                    nodeXML.addChild(portMapping);
                }
            }
        }
        // The node is built from the XML as rewritten above.
        return new DOSBatchNode(workflowGeometry, nodeXML);
    }

    /** 
     * Returns true.
     */
    public boolean supportsGrid() {
        return true;
    }

    /** 
     * Returns a custom color for dosbatch node.
     */
    public Color getGridColor() {
        // The fixed RGB value (166, 159, 139) is used to draw this node type on the grid.
        return new Color(166, 159, 139);
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        if (isOSValid(os)) {
            // A fresh instance is built per call for the requested OS and architecture, and
            // non-Windows targets get null.
            return new DOSBatchUtils(os, x64);
        }
        return null;
    }

    public Class<DOSBatchIntegration> getIntegrationClass() {
        return DOSBatchIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast requires a DOSBatchNode, and any other node type throws ClassCastException.
        return new DOSBatchIntegrationHelper((DOSBatchNode) applicationNode);
    }
}
