/*
 * Registers the web service node type with the workflow node library, supplying its node class,
 * editor, icons, network group, license key, preferences and remote integration classes. Static
 * fields load one resource bundle at class load, and the tooltip, helpset name and icons are read
 * from it through getString and getIcon. getIntegrationHelper and getIntrospector cast the node
 * they receive to WebServiceNode, so callers must pass that type. Local preferences are one shared
 * static instance, while remote preferences are built fresh for each OS and architecture.
 */
package it.velrotix.integration.webservice.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.webservice.WebServiceUtils;
import it.velrotix.integration.webservice.job.WebServiceIntegrationHelper;
import it.velrotix.integration.webservice.remote.WebServiceIntegration;
import it.velrotix.integration.webservice.workflow.WebServiceIntrospector;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.integration.webservice.workflow.gui.swing.WebServiceGNodeEditor;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class WebServiceNodeManager extends JobAgentIntegrationNodeManager {
    
    private final static String LICENSE_KEY = "webservice";

    public final static ClassLoader CLASS_LOADER = WebServiceNodeManager.class.getClassLoader();

    /**
     * With CLASS_LOADER, must stay above preferences, TOOLTIP and HELPSET, because static fields initialise in the
     * order they appear. If moved below them, getString would read a null RESOURCES and class
     * loading would fail.
     */
    private final static ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.webservice.resources.webservice");
    
    /**
     * One instance shared by getPreferences and getNodePreferences, so changes made through either
     * accessor are seen by both.
     */
    private final static WebServiceUtils preferences = new WebServiceUtils();
    
    @Override
    public Class<WebServiceNode> getNodeClass() {
        return WebServiceNode.class;
    }    

    @Override
    public String getLocalizedProviderName() {
        // The provider name and the descriptor name both return the same localized tooltip text.
        return TOOLTIP;
    }
    
    @Override
    public String getLocalizedGroupName() {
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
    public IntegrationUtils getPreferences() {
        return preferences;
    }

    public static WebServiceUtils getNodePreferences() {
        return preferences;
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        return new WebServiceGNodeEditor();
    }

    @Override    
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_NETWORK;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return WebServiceNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return WebServiceNode.ICON16;
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // Accepts every OS family without looking at the argument.
        return true;
    }

    @Override
    public boolean supportsGrid() { return false; }

    @Override
    public java.awt.Color getGridColor() {
        return new java.awt.Color(62,230,242);
    }

    
    @Override
    public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        // Builds a new WebServiceUtils for the requested OS family and 64-bit flag on each call,
        // separate from the shared local preferences.
        return new WebServiceUtils(os, x64);
    }   

    @Override
    public Class<WebServiceIntegration> getIntegrationClass() {
        return WebServiceIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // Throws ClassCastException if the node is not a WebServiceNode.
        WebServiceNode webServiceNode = (WebServiceNode) applicationNode; 
        return new WebServiceIntegrationHelper(webServiceNode);
    }
    
    /**
     * Resolved once during class initialisation; a missing key makes ResourceBundle.getString
     * throw MissingResourceException, which fails loading of this class.
     */
    private static final String TOOLTIP = getString("webservice.tooltip");
    private static final String HELPSET = getString("webservice.helpset");
        
    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {

        // The bundle value is trimmed so stray whitespace around the path does not break the
        // classpath lookup through this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key).trim()));
    }     

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // Locates the helpset named in the bundle with this class's own loader and builds a new
        // HelpSet on each call; HelpSetException propagates to the caller.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }    
 
    @Override
    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        // Each call creates a new introspector bound to the given node, which must be a
        // WebServiceNode or the cast fails.
        return new WebServiceIntrospector((WebServiceNode) node);        
    }    
}
