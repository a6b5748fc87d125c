/*
 * Describes the SFTP workflow node to the node library: its node class, integration class and
 * helper, toolbar icons, help set, license key, group and preferences. It also offers static
 * lookups in the SFTP resource bundle, which the GUI classes use for labels and icons. The
 * configuration editor is created on first request and then shared through a static field, and one
 * preferences object serves every instance.
 */
package it.velrotix.integration.sftp.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.sftp.job.SFTPIntegration;
import it.velrotix.integration.sftp.job.SFTPIntegrationHelper;
import it.velrotix.integration.sftp.util.SFTPUtils;
import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.gui.swing.SFTPGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SFTPNodeManager extends JobAgentIntegrationNodeManager {
    private static final ClassLoader CLASS_LOADER = SFTPNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.sftp.resources.sftp");
    private static final String LICENSE_KEY = "sftp";

    public static String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The key names a bundle entry whose value is a classpath resource path, which is then
        // loaded through this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * Static initializers run in textual order, so these lookups must stay below RESOURCES; moved
     * above it, they would see a null bundle.
     */
    private static final String TOOLTIP = getString("sftp.tooltip");
    private static final String HELPSET = getString("sftp.helpset");

    private static NodeConfigurationEditor EDITOR;
    private static SFTPUtils PREFERENCES = new SFTPUtils();

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // The editor is built once, on the first call, and reused by every SFTPNodeManager
        // instance afterwards.
        if (EDITOR == null) {
            EDITOR = new SFTPGNodeEditor();
        }
        return EDITOR;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // A new HelpSet is built on each call, from the bundle's helpset name resolved through
        // this class's loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public Class<SFTPNode> getNodeClass() {
        return SFTPNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_NETWORK;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return SFTPNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return SFTPNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return PREFERENCES;
    }

    public Class<SFTPIntegration> getIntegrationClass() {
        return SFTPIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The node must be an SFTPNode, or the cast throws ClassCastException.
        return new SFTPIntegrationHelper((SFTPNode) applicationNode);
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        // The node is offered on every OS family.
        return true;
    }

}
