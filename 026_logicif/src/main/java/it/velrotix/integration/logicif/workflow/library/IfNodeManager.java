/*
 * Registers IfNode with the workflow node library. It supplies localized strings and icons from
 * the "if" resource bundle, the help set, the editor, node and job classes, toolbar icons, the
 * logic group and the license key. Reading from XML accepts nodes whose type attribute is either
 * accepted by the base class or equal to V3_IFNODE_CLASSNAME. readNode rewrites the second kind to
 * IfNode's class name before building the node.
 */
package it.velrotix.integration.logicif.workflow.library;

import it.velrotix.integration.logicif.job.IfJob;
import it.velrotix.integration.logicif.workflow.IfNode;
import it.velrotix.integration.logicif.workflow.gui.swing.IfGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class IfNodeManager 
    extends IntegrationNodeManager {

    /**
     * Older type attribute value that canReadNode accepts and readNode replaces with the current
     * IfNode class name.
     */
    private static final String V3_IFNODE_CLASSNAME = "it.velrotix.procint.workflow.IfNode";
    private static final ClassLoader CLASS_LOADER = 
        IfNodeManager.class.getClassLoader();
    /**
     * Must stay above HELPSET and TOOLTIP, because static fields initialize in text order and
     * those fields call getString.
     */
    private static final ResourceBundle RESOURCES = 
        ResourceBundle.getBundle("it.velrotix.integration.logicif.resources.if");
    private static final String LICENSE_KEY = "logic";

    public static String getString(String key) {
        // Throws ResourceBundle's MissingResourceException for an unknown key, so a missing entry
        // fails class initialization for the constants in this class and in IfGNodeEditor.
        return RESOURCES.getString(key);
    }

    /**
     * @param key The bundle key associated to the icon 
     * to return
     * @return The icon with the bundle key specified
     */
    public static ImageIcon getIcon(String key) {
        // The bundle value is a resource path, resolved against this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String HELPSET = getString("if.helpset");
    private static final String TOOLTIP = getString("if.tooltip");

    /**
     * Static, so once created, a single editor instance is shared by every IfNodeManager.
     */
    private static NodeConfigurationEditor EDITOR;
    
    public IfNodeManager() {
        super();
    }

    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new IfGNodeEditor();
        }
        return EDITOR;
    }

    public Class<IfNode> getNodeClass() {
        return IfNode.class;   
    }

    public Class<IfJob> getJobClass() {
        return IfJob.class;   
    }

    public String getDescriptorName() {
        return TOOLTIP;   
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_LOGIC;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return IfNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return IfNode.ICON16;
    }

    /**
     * Accepts every operating system family.
     */
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }
    
    private boolean isVersion3IfNode(XMLElement nodeXML) {
        String className = nodeXML.getStringAttribute("type");
        return className.equals(V3_IFNODE_CLASSNAME);
    }

    private void convertVersion3IfNodes(XMLElement nodeXML) {
        nodeXML.setStringAttribute("type", IfNode.class.getName());
    }

    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Also accepts the alternative type value, so nodes saved under either type name can be
        // read.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3IfNode(nodeXML);
    }

    public Node readNode(XMLGeometry xmlGeometry, 
            WorkflowGeometry workflowGeometry, XMLElement nodeXML) 
        throws Exception {
        // Changes the caller's XML element in place: its type attribute is overwritten before the
        // IfNode is constructed from it.
        if (isVersion3IfNode(nodeXML)) {
            convertVersion3IfNodes(nodeXML);
        }
        return new IfNode(workflowGeometry, nodeXML);
    }

}
