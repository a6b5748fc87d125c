/*
 * Describes the output-file node type to the workflow node library: its node and job classes,
 * configuration editor, toolbar icons, help set, license key, group and default orientation.
 * Tooltip text, help set name, icon paths and orientation come from one resource bundle read as
 * the class initializes. A missing tooltip or help set key therefore makes class initialization
 * fail. The editor is built once, on first request, and then shared.
 */
package it.velrotix.integration.outputfile.workflow.library;

import it.velrotix.integration.outputfile.job.OutputFileJob;
import it.velrotix.integration.outputfile.workflow.OutputFileNode;
import it.velrotix.integration.outputfile.workflow.gui.swing.OutputFileGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class OutputFileNodeManager extends IntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER = OutputFileNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
            "it.velrotix.integration.outputfile.resources.outputfile");
    private static final String LICENSE_KEY = "file";

    public static String getString(String key) throws MissingResourceException {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The bundle value for the key is a classpath resource name, resolved through this class's
        // loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * Falls back to defaultInt and logs at SEVERE when the key is absent or its value is not an
     * integer. For example, "1" yields 1, while "abc" yields defaultInt.
     */
    public static int getInt(String key, int defaultInt) {
        int result = defaultInt;
        try {
            result = Integer.parseInt(getString(key));
        } catch (NumberFormatException ex) {
            Logger.getLogger(OutputFileNodeManager.class.getName()).log(
                    Level.SEVERE, "Cannot parse: " + key, ex);
        } catch (MissingResourceException ex) {
            Logger.getLogger(OutputFileNodeManager.class.getName()).log(
                    Level.SEVERE, "Cannot parse: " + key, ex);
        }
        return result;
    }

    /**
     * Static fields initialize in declaration order, so RESOURCES above is already loaded when
     * getInt and getString run here.
     */
    private static final int defaultOrientation = getInt(
            "outputfile.default.orientation", 0);
    private static final String TOOLTIP = getString("outputfile.tooltip");
    private static final String HELPSET = getString("outputfile.helpset");
    /**
     * Static, so every manager instance hands back the same editor object.
     */
    private static NodeConfigurationEditor EDITOR;

    public HelpSet getHelpSet() throws HelpSetException {
        // The help set is found by its bundle-supplied name through the same class loader. A
        // HelpSetException goes to the caller.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new OutputFileGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public Class<OutputFileNode> getNodeClass() {
        return OutputFileNode.class;
    }

    @Override
    public Class<OutputFileJob> getJobClass() {
        return OutputFileJob.class;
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
        return OutputFileNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return OutputFileNode.ICON16;
    }

    @Override
    public NodeDefaults getGNodeDefaults() {
        // Each call returns a new defaults object carrying the orientation read once at class
        // load.
        return new NodeDefaults(defaultOrientation);
    }
    
    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // Accepts every OS family.
        return true;
    }
}
