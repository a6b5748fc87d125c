/*
 * Registers the transfer file node with the workflow node library by supplying its node and job
 * classes, toolbar icons, tooltip text, help set, license key and group, plus one configuration
 * editor shared by every manager instance. Text and icon paths come from a resource bundle loaded
 * during class initialization, so the TOOLTIP and HELPSET constants rely on RESOURCES being
 * declared above them. When a workflow is read, nodes whose XML "type" names either legacy class
 * are accepted and renamed to the current node class before a TransFileNode is built from that
 * XML.
 */
package it.velrotix.integration.transfile.workflow.library;

import it.velrotix.integration.transfile.job.TransferFileJob;
import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.transfile.workflow.gui.swing.TransFileGNodeEditor;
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

public class TransFileNodeManager extends IntegrationNodeManager {

    /**
     * Legacy node type names: canReadNode accepts nodes saved with either one, and readNode
     * renames them.
     */
    private static final String V3_TRANSFERFILENODE_CLASSNAME = "it.velrotix.procint.workflow.TransFileNode";
    private static final String V4_OLD_TRANSFERFILENODE_CLASSNAME = "it.velrotix.integration.transferfile.workflow.TransFileNode";

    private static final String LICENSE_KEY = "file";

    private static final ClassLoader CLASS_LOADER = TransFileNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle("it.velrotix.integration.transfile.resources.transfile");

    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key) {
        // The bundle value for key is a classpath resource path, which is resolved through this
        // class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String TOOLTIP = getString("transfile.tooltip");
    private static final String HELPSET = getString("transfile.helpset");
    /**
     * Created lazily on the first request and then reused; it is static, so a single editor serves
     * every manager instance.
     */
    private static NodeConfigurationEditor EDITOR;

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // HELPSET holds a resource name that is looked up through the same class loader as the
        // icons.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new TransFileGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public Class<TransFileNode> getNodeClass() {
        return TransFileNode.class;
    }

    @Override
    public Class<?> getJobClass() {
        return TransferFileJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_FILES;
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    @Override
    public boolean addToToolBar() {
        return true;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return TransFileNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return TransFileNode.ICON16;
    }

    /**
     * Checks whether the node XML declares one of the legacy transfer file node class names.
     *
     * @param nodeXML the node XML
     * @return <code>true</code> if node is of a legacy type, <code>false</code> otherwise
     */
    private boolean isVersion3TransFileNode(final XMLElement nodeXML) {
        // If the attribute comes back null, both equals calls on the constants return false, so
        // the node is not treated as legacy.
        String className = nodeXML.getStringAttribute("type");
        return V3_TRANSFERFILENODE_CLASSNAME.equals(className) ||
                V4_OLD_TRANSFERFILENODE_CLASSNAME.equals(className);
    }

    private void convertVersion3TransFileNode(final XMLElement nodeXML) {
        // This changes the passed element in place, so anything holding the same XML afterwards
        // sees the current class name.
        nodeXML.setStringAttribute("type", TransFileNode.class.getName());
    }

    @Override
    public boolean canReadNode(final XMLElement geometryXML, final XMLElement nodeXML) {
        // Legacy nodes are accepted here even when the superclass check rejects them.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3TransFileNode(nodeXML);
    }

    @Override
    public Node readNode(final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception {
        if (isVersion3TransFileNode(nodeXML)) {
            // The rename runs before the constructor receives nodeXML, so the node is built from
            // XML that already carries the current type.
            convertVersion3TransFileNode(nodeXML);
        }

        return new TransFileNode(workflowGeometry, nodeXML);
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // The node is offered on every operating system family.
        return true;
    }
}
