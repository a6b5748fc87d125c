package it.velrotix.integration.ssh.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.ssh.SshUtils;
import it.velrotix.integration.ssh.job.SshIntegration;
import it.velrotix.integration.ssh.job.SshIntegrationHelper;
import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.gui.swing.SshGNodeEditor;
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

/**
 * The manager interface to access ssh workflow custom functionalities.
 *
 */
public class SshNodeManager extends JobAgentIntegrationNodeManager {

    /** The class loader of this manager. */
    private static final ClassLoader CLASS_LOADER = SshNodeManager.class.getClassLoader();

    /** The resources ResourceBundle object. */
    private static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("it.velrotix.integration.ssh.resources.ssh");

    /** The node license key. */
    private static final String LICENSE_KEY = "ssh";

    /** The plugin preferences object. */
    private static final SshUtils PREFERENCES = new SshUtils();

    /**
     * Gets the localized string corresponding to the specified key.
     * @param key the key of the string resource
     * @return the localized string corresponding to the specified key.
     */
    public static String getString(String key) {
        // TOOLTIP and HELPSET are set through this during class initialization, so RESOURCES must
        // stay declared above them or it is still null. A missing key throws
        // MissingResourceException.
        return RESOURCES.getString(key);
    }

    /**
     * Gets an image icon from the specified resource name.
     * @param res the resource name
     * @return the created image icon
     */
    public static ImageIcon getIcon(String res) {
        // The argument is a bundle key whose value is the resource path, not the path itself. If
        // the path is not found, getResource returns null and no icon can be built.
        return new ImageIcon(CLASS_LOADER.getResource(getString(res)));
    }

    /** The node tooltip. */
    private static final String TOOLTIP = getString("ssh.tooltip");

    /** The help set filename. */
    private final static String HELPSET = getString("ssh.helpset");

    /** The configuration node dialog. */
    private static NodeConfigurationEditor EDITOR = null;

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // The node is offered on every OS family.
        return true;
    }

    /**
     * Gets the application integration utilities object, to access plugin
     * preferences, and other OS dependent utilities. It should be
     * present only in integration related managers.
     *
     * @return the application utilities
     */
    public IntegrationUtils getPreferences() {
        // Returns the same SshUtils instance as getNodePreferences.
        return PREFERENCES;
    }

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // A new HelpSet is built on each call, found through this class's loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public Class<SshNode> getNodeClass() {
        return SshNode.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_NETWORK;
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
        return SshNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SshNode.ICON16;
    }

    /**
     * Gets the node preferences object, to access node preferences, and
     * other OS dependent utilities. It should be present only in the node
     * specific manager.
     *
     * @return the node utilities
     */
    public static IntegrationUtils getNodePreferences() {
        return PREFERENCES;
    }

    /**
     * Gets the configuration node dialog.
     *
     * @return the configuration node dialog
     */
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on first request and kept in a static field, so every manager instance shares the
        // same editor.
        if (EDITOR == null) {
            EDITOR = new SshGNodeEditor();
        }
        return EDITOR;
    }

    public Class<SshIntegration> getIntegrationClass() {
        return SshIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
        GridApplicationNode applicationNode) {
        // Only SshNode instances are accepted; any other node type fails this cast with
        // ClassCastException.
        return new SshIntegrationHelper((SshNode) applicationNode);
    }
}
