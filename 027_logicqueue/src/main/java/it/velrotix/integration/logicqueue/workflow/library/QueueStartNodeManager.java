/*
 * Registers the queue-start node type with the workflow node library. It ties the node class to
 * its job, configuration editor, help set, icons, logic group and license key. Text and the help
 * set name come from a bundle loaded when the class initializes. The class loader resolves both
 * the help set and the image paths. A single editor is created on demand and shared, and the
 * add-node tool receives the workflow editor plus this manager.
 */
package it.velrotix.integration.logicqueue.workflow.library;

import it.velrotix.integration.logicqueue.job.QueueStartJob;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.gui.swing.QueueStartGNodeEditor;
import it.velrotix.integration.logicqueue.workflow.gui.swing.tool.AddQueueNodeTool;
import it.velrotix.integration.utils.OSUtils;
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

public class QueueStartNodeManager extends IntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER =
        QueueStartNodeManager.class.getClassLoader();

    /**
     * Declared before TOOLTIP and HELPSET because their initializers call getString, and static
     * fields initialize top to bottom.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
        "it.velrotix.integration.logicqueue.resources.logicqueuestart");

    private static final String LICENSE_KEY = "logic";

    /**
     * A missing key raises MissingResourceException instead of returning null.
     */
    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    /**
     * The key maps to a resource path in the bundle, and the class loader resolves that path to
     * the image URL.
     */
    public static ImageIcon getIcon(final String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String TOOLTIP = getString("logicqueue.start.tooltip");

    private static final String HELPSET = getString("logicqueue.start.helpset");

    private static NodeConfigurationEditor EDITOR;

    /**
     * findHelpSet locates the named help set through this class's loader, and the HelpSet is then
     * built with the same loader.
     */
    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
            HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Lazy creation: the first call builds the editor, and every later call on any instance
        // returns that same static object.
        if (EDITOR == null) {
            EDITOR = new QueueStartGNodeEditor();
        }
        return EDITOR;
    }

    public Class<QueueStartNode> getNodeClass() {
        return QueueStartNode.class;
    }

    public Class<QueueStartJob> getJobClass() {
        return QueueStartJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_LOGIC;
    }

    /**
     * Returns true, so this node gets a toolbar button using the icons below.
     */
    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return QueueStartNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return QueueStartNode.ICON16;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public WorkflowTool getAddNodeTool(WorkflowEditor workflowEditor) {
        return new AddQueueNodeTool(workflowEditor, this);
    }

    /**
     * No OS restriction.
     */
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }
}
