/*
 * Registers the project-file node type with the workflow library by supplying its node and job
 * classes, configuration editor, help set, icons, tooltip, group, license key and default
 * orientation. Text and numbers come from a resource bundle that is loaded once when the class
 * initializes. The static getString, getIcon and getInt helpers read that bundle, and later static
 * fields call them during class initialization. For that reason RESOURCES must be declared before
 * TOOLTIP, HELPSET and defaultOrientation. The editor is created on first request and then shared
 * by all instances.
 */
package it.velrotix.integration.projectfile.workflow.library;

import it.velrotix.integration.projectfile.job.ProjectFileJob;
import it.velrotix.integration.projectfile.workflow.ProjectFileNode;
import it.velrotix.integration.projectfile.workflow.gui.swing.ProjectFileNodeConfigurationEditor;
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

public class ProjectFileNodeManager extends IntegrationNodeManager {

   
    /**
     * Class loader used to resolve both icon paths and the help set location.
     */
    private static final ClassLoader CLASS_LOADER = ProjectFileNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
            "it.velrotix.integration.projectfile.resources.projectfile"); //$NON-NLS-1$

    private static final String LICENSE_KEY = "file"; //$NON-NLS-1$
    
    /**
     * Gets the string object
     * @param key the string key
     * @return the string for given key
     * @throws MissingResourceException if the key is not found in the resource
     */
    public static String getString(String key) throws MissingResourceException {
        return RESOURCES.getString(key);
    }
    
    /**
     * Gets the icon object
     * @param key the key of the icon
     * @return the icon for the given key
     */
    public static ImageIcon getIcon(String key) {
        // The bundle value for the key is a resource path, not an image. A missing key throws
        // MissingResourceException before the icon is built.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }
    
    /**
     * Converts a String resource into an int
     * @param key the key
     * @param defaultInt default value
     * @return the parsed value, or defaultInt if the key is missing or not a number
     */
    public static int getInt(String key, int defaultInt) {
        int result = defaultInt;
        try {
            // A value of "3" yields 3. A non-numeric value or a missing key is logged at SEVERE
            // and leaves defaultInt as the result.
            result = Integer.parseInt(getString(key));
        } catch (NumberFormatException ex) {
            Logger.getLogger(ProjectFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex); //$NON-NLS-1$
        } catch (MissingResourceException ex) {
            Logger.getLogger(ProjectFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex); //$NON-NLS-1$
        }
        return result;
    }
    
    
    /**
     * Falls back to 0 if the key is absent or not an integer.
     */
    private static final int defaultOrientation = getInt("projectfile.default.orientation", 0);
    /**
     * Unlike getInt, these lookups throw on a missing key, which makes class initialization fail.
     */
    private static final String TOOLTIP = getString("projectfile.tooltip");
    private static final String HELPSET = getString("projectfile.helpset");
    
    private static NodeConfigurationEditor EDITOR;
    
    
    
    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // findHelpSet resolves the bundle-configured name through the class loader. Each call
        // builds a new HelpSet, and a HelpSetException goes to the caller.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }


    @SuppressWarnings("rawtypes")
	@Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Only the first call constructs the editor; later calls return the same static instance.
        if (EDITOR == null) {
            EDITOR = new ProjectFileNodeConfigurationEditor();
        }
        return EDITOR;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Class<ProjectFileNode> getNodeClass() {
        return ProjectFileNode.class;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Class<ProjectFileJob> getJobClass() {
        return ProjectFileJob.class;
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
        // The tool bar uses the 24-pixel and 16-pixel icons defined on ProjectFileNode.
        return ProjectFileNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return ProjectFileNode.ICON16;
    }

    @Override
    public NodeDefaults getGNodeDefaults() {
        // A new NodeDefaults is built on each call from the orientation read at class load.
        return new NodeDefaults(defaultOrientation);
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }

}
