/*
 * Node manager that registers the sync end node with the workflow library: it supplies the node
 * and job classes, icons, help set, license key and a shared configuration editor, and it reads
 * saved nodes from XML. canReadNode also accepts either legacy class name, and readNode rewrites
 * such an element's type attribute to the current class before building the node. The end node
 * stays off the toolbar, and its add tool is the same pair-creating tool that the start manager
 * returns.
 */
package it.velrotix.integration.logicsync.workflow.library;

import it.velrotix.integration.logicsync.job.SyncEndJob;
import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.gui.swing.SyncEndGNodeEditor;
import it.velrotix.integration.logicsync.workflow.gui.swing.tool.AddSynchNodeTool;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.WorkflowTool;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SyncEndNodeManager extends IntegrationNodeManager {

    /**
     * Legacy type names accepted when reading saved workflows.
     */
    private static final String V3_SYNCHENDNODE_CLASSNAME = "it.velrotix.procint.workflow.SyncEndNode";
    private static final String V4_OLD_SYNCHENDNODE_CLASSNAME = "it.velrotix.integration.logicsynch.workflow.SyncEndNode";

    private static final ClassLoader CLASS_LOADER = SyncEndNodeManager.class.getClassLoader();

    /**
     * Must stay above TOOLTIP and HELPSET, because static fields initialize in text order and
     * getString would otherwise find RESOURCES still null.
     */
    private static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle("it.velrotix.integration.logicsync.resources.logicsyncend");

    public static String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The bundle value is a resource path, which is looked up through this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String TOOLTIP = getString("logicsync.end.tooltip");
    private static final String HELPSET = getString("logicsync.end.helpset");

    private static final String LICENSE_KEY = "logic";

    /**
     * Created on the first request and then shared by every instance of this manager.
     */
    private static NodeConfigurationEditor EDITOR;

    public HelpSet getHelpSet() throws HelpSetException {
        // The help set location is the bundle value under logicsync.end.helpset, resolved through
        // the same class loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new SyncEndGNodeEditor();
        }
        return EDITOR;
    }

    public Class<SyncEndNode> getNodeClass() {
        return SyncEndNode.class;
    }

    public Class<SyncEndJob> getJobClass() {
        return SyncEndJob.class;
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
        // False keeps the end node off the toolbar; end nodes are placed together with start nodes
        // by AddSynchNodeTool.
        return false;
    }

    public Icon getToolBarNormalIcon() {
        return SyncEndNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return SyncEndNode.ICON16;
    }

    public WorkflowTool getAddNodeTool(WorkflowEditor workflowEditor) {
        // Returns the pair tool, so adding from here still creates both a start node and an end
        // node.
        return new AddSynchNodeTool(workflowEditor, this);
    }

    private boolean isVersion3SyncEndNode(XMLElement nodeXML) {
        // Compares the type attribute with the two legacy names, and the current class name
        // matches neither of them.
        final String className = nodeXML.getStringAttribute("type");
        return className.equals(V3_SYNCHENDNODE_CLASSNAME)
                || className.equals(V4_OLD_SYNCHENDNODE_CLASSNAME);
    }

    private void convertVersion3SyncNodes(XMLElement nodeXML) {
        // Changes the XML element in place, not a copy.
        nodeXML.setStringAttribute("type", SyncEndNode.class.getName());
    }

    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // True if the superclass accepts the element or its type is one of the legacy names.
        return super.canReadNode(geometryXML, nodeXML)
                || isVersion3SyncEndNode(nodeXML);
    }

    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // A legacy element is renamed before the SyncEndNode constructor reads it.
        if (isVersion3SyncEndNode(nodeXML)) {
            convertVersion3SyncNodes(nodeXML);
        }

        return new SyncEndNode(workflowGeometry, nodeXML);
    }

    public boolean isOSValid(final OSUtils.OSFamily os) {
        // Valid on every OS family.
        return true;
    }
}
