/*
 * Describes the FTP node type to the workflow node library through getters for its node and
 * integration classes, toolbar icons, editor, help set and preferences. Tooltip text and the help
 * set name come from the ftp resource bundle, read once when the class loads. The editor and
 * preferences are static, so every manager instance returns the same objects, while a new helper
 * is built for each node passed in.
 */
package it.velrotix.integration.ftp.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.ftp.job.FTPIntegration;
import it.velrotix.integration.ftp.job.FTPIntegrationHelper;
import it.velrotix.integration.ftp.util.FTPUtils;
import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.gui.swing.FTPGNodeEditor;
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

public class FTPNodeManager extends JobAgentIntegrationNodeManager {
    
    private static final ClassLoader CLASS_LOADER =
            FTPNodeManager.class.getClassLoader();

    /**
     * Must stay declared above TOOLTIP and HELPSET, because static fields initialise in textual
     * order and those two read it through getString.
     */
    private static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle("it.velrotix.integration.ftp.resources.ftp");

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    /**
     * The key names a resource path in the bundle, and that path is resolved through this class's
     * own loader.
     */
    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private final static String TOOLTIP = getString("ftp.tooltip");
    private final static String HELPSET = getString("ftp.helpset");

    private final static String LICENSE_KEY = "ftp";

    private static NodeConfigurationEditor EDITOR;

    private static FTPUtils PREFERENCES = new FTPUtils();

    public FTPNodeManager() {
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on the first request and then reused by all instances, since the field is static.
        if (EDITOR == null) {
            EDITOR = new FTPGNodeEditor();
        }
        return EDITOR;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // Parses a new HelpSet on every call, after findHelpSet resolves the bundle's helpset name
        // to a URL through the same loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
                HELPSET));
    }

    public Class<FTPNode> getNodeClass() {
        return FTPNode.class;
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
        return FTPNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return FTPNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return PREFERENCES;
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }

    public Class<FTPIntegration> getIntegrationClass() {
        return FTPIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode>
            getIntegrationHelper(final GridApplicationNode applicationNode) {
        // Throws ClassCastException unless the given node is an FTPNode.
        return new FTPIntegrationHelper((FTPNode) applicationNode);
    }

}
