/*
 * Describes the input-file node to the workflow node library: its node and job classes,
 * configuration editor, help set, toolbar icons, tooltip text, file group, license key and default
 * orientation. Text, icon paths and numbers come from one resource bundle loaded when the class
 * initialises. The tooltip, help set name and orientation are read into static fields at that
 * point, so a missing tooltip or help set key makes class initialisation fail.
 */
package it.velrotix.integration.inputfile.workflow.library;

import it.velrotix.integration.inputfile.job.InputFileJob;
import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.inputfile.workflow.gui.swing.InputFileNodeConfigurationEditor;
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

public class InputFileNodeManager extends IntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER = InputFileNodeManager.class.getClassLoader();
    
    /**
     * Must stay declared above the static fields that call getString, since static initialisers
     * run in source order and those fields read this bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.inputfile.resources.inputfile");
    
    /**
     * License key
     */
    private static final String LICENSE_KEY = "file";

    public static String getString(String key) throws MissingResourceException {
        return RESOURCES.getString(key);
    }
    
    public static ImageIcon getIcon(String key) {
        // The bundle value for the key is taken as a resource path, which is resolved through this
        // class's own class loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }
    
    /**
     * Falls back to defaultInt when the key is missing or its value is not an integer, logging
     * either case; for example, a value of "abc" yields the given default.
     */
    public static int getInt(String key, int defaultInt) {
        int result = defaultInt;
        try {
            result = Integer.parseInt(getString(key));
        } catch (NumberFormatException ex) {
            Logger.getLogger(InputFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex);
        } catch (MissingResourceException ex) {
            Logger.getLogger(InputFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex);
        }
        return result;
    }
    
    /**
     * Read once at class load; every NodeDefaults returned later uses this same value.
     */
    private static final int defaultOrientation = getInt("inputfile.default.orientation", 0);

    private static final String TOOLTIP = getString("inputfile.tooltip");

    private static final String HELPSET = getString("inputfile.helpset");

    /**
     * Static, so the editor built on first request is shared by all instances of this manager.
     */
    private static NodeConfigurationEditor EDITOR;

    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new InputFileNodeConfigurationEditor();
        }
        return EDITOR;
    }

    public Class<InputFileNode> getNodeClass() {
        return InputFileNode.class;
    }

    public Class<InputFileJob> getJobClass() {
        return InputFileJob.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_FILES;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return InputFileNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return InputFileNode.ICON16;
    }

    public NodeDefaults getGNodeDefaults() {
        return new NodeDefaults(defaultOrientation);
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }
}
