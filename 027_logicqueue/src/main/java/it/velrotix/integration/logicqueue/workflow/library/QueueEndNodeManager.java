/*
 * Registers the queue-end node type with the workflow node library. It links the node class to its
 * job class, configuration editor, help set, icons, group and license key. Text and the help set
 * name come from a resource bundle loaded once with the class. The same class loader finds the
 * help set and the icon files. A single editor is built lazily and shared by all instances, and
 * the add-node tool gets the workflow editor together with this manager.
 */
package it.velrotix.integration.logicqueue.workflow.library;

import it.velrotix.integration.logicqueue.job.QueueEndJob;
import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.gui.swing.QueueEndGNodeEditor;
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

public class QueueEndNodeManager extends IntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER =
        QueueEndNodeManager.class.getClassLoader();

    /**
     * Must stay above TOOLTIP and HELPSET: static initializers run in textual order, so those
     * fields would otherwise call getString while the bundle is still null.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
        "it.velrotix.integration.logicqueue.resources.logicqueueend");

    /**
     * Throws MissingResourceException when the key is absent from the bundle.
     */
    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    /**
     * Two-step lookup: the bundle value for key is a classpath resource path, which the class
     * loader turns into a URL for the image.
     */
    public static ImageIcon getIcon(final String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String TOOLTIP = getString("logicqueue.end.tooltip");

    private static final String HELPSET = getString("logicqueue.start.helpset");

    private static final String LICENSE_KEY = "logic";

    private static NodeConfigurationEditor EDITOR;

    /**
     * Resolves the help set name against this class's loader and builds the HelpSet with that same
     * loader.
     */
    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
            HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on the first call and kept in a static field, so later calls and every other
        // instance reuse the same editor.
        if (EDITOR == null) {
            EDITOR = new QueueEndGNodeEditor();
        }
        return EDITOR;
    }

    public Class<QueueEndNode> getNodeClass() {
        return QueueEndNode.class;
    }

    public Class<QueueEndJob> getJobClass() {
        return QueueEndJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_LOGIC;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    /**
     * Returns false, so unlike the start node this node is not added to the toolbar.
     */
    public boolean addToToolBar() {
        return false;
    }

    public Icon getToolBarNormalIcon() {
        return QueueEndNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return QueueEndNode.ICON16;
    }

    public WorkflowTool getAddNodeTool(WorkflowEditor workflowEditor) {
        return new AddQueueNodeTool(workflowEditor, this);
    }

    /**
     * Accepts every OS family.
     */
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }
}
