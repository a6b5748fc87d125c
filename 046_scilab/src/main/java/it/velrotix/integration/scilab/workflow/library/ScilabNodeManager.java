/*
 * Describes the Scilab node type to the workflow node library. It gives the node and integration
 * classes, the icons, help set, license key and grid color, and one shared configuration editor.
 * Static helpers read localized strings and icon paths from the scilab resource bundle, and the
 * editor and this class use them for labels and formats. It also turns .sce files into nodes
 * placed on a canvas, and rebuilds nodes from XML, copying a url attribute into script.
 */
package it.velrotix.integration.scilab.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.scilab.ScilabUtils;
import it.velrotix.integration.scilab.job.ScilabIntegration;
import it.velrotix.integration.scilab.job.ScilabIntegrationHelper;
import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.gui.swing.ScilabGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class ScilabNodeManager extends JobAgentIntegrationNodeManager {

    /**
     * Icons and the help set are loaded through this class's own loader.
     */
    private static final ClassLoader CLASS_LOADER = ScilabNodeManager.class
	    .getClassLoader();
    /**
     * Loaded during class initialization; a missing bundle makes the class fail to initialize.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle
	    .getBundle("it.velrotix.integration.scilab.resources.scilab");

    /**
     * One shared preferences object for the local machine; getRemotePreferences builds separate
     * ones for other platforms.
     */
    private static final ScilabUtils preferences = new ScilabUtils();

    private static final String LICENSE_KEY = "scilab";

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key.
     */
    public static String getString(final String key) {
	return RESOURCES.getString(key);
    }

    /**
     * @param key
     *            the key in resource bundle that holds the icon's path
     * @return the icon for a key
     */
    public static ImageIcon getIcon(final String key) {
	// The bundle value is a resource path, resolved through the class loader into an icon.
	return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * Static fields initialize in text order, so these lookups rely on RESOURCES being declared
     * above them.
     */
    private static final String TOOLTIP = getString("scilab.tooltip");
    private static final String HELPSET = getString("scilab.helpset");

    /**
     * The extension sce drives canImportFile and the editor's script file chooser.
     */
    public static final FileFormat SCE_FORMAT = new FileFormat(getString("scilab.file.filter.sce"),
	    "sce", null, false);

    /**
     * Created on first request and then reused for every Scilab node.
     */
    private static NodeConfigurationEditor EDITOR;

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
	// Finds the help set by the name given in the bundle, searching through this class's loader.
	return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
		HELPSET));
    }

    @Override
    public Class<ScilabNode> getNodeClass() {
	return ScilabNode.class;
    }

    @Override
    public String getDescriptorName() {
	return TOOLTIP;
    }

    @Override
    public String getGroupID() {
	return NodeLibrary.GROUP_APPLICATIONS;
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
	return ScilabNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
	return ScilabNode.ICON16;
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
	if (EDITOR == null) {
	    EDITOR = new ScilabGNodeEditor();
	}
	return EDITOR;
    }

    @Override
    public boolean isOSValid(final OSUtils.OSFamily os) {
	// Accepts every OS family.
	return true;
    }

    @Override
    public IntegrationUtils getPreferences() {
	return getNodePreferences();
    }

    public static ScilabUtils getNodePreferences() {
	return preferences;
    }

    @Override
    public Node importFile(final WorkflowCanvas workflow, final Point point,
	    final File file) throws WorkflowModelVetoException {
	// The new node is placed at the drop point in the canvas's current subsystem and added to the
	// model before its script is set.
	final ScilabNode scilabNode = new ScilabNode(workflow.getWorkflowModel()
		.getWorkflowGeometry(), workflow.getSubsystemId().intValue(),
		point.x, point.y);

	workflow.getWorkflowModel().addNode(scilabNode);
	scilabNode.setScript(file.toURI());

	return scilabNode;
    }

    @Override
    public boolean canImportFile(final File file) {
	// The suffix match is case-sensitive: model.sce is accepted, MODEL.SCE is not.
	return file.getName().endsWith('.' + SCE_FORMAT.getExtension());
    }

    @Override
    public Node readNode(final XMLGeometry xmlGeometry,
	    final WorkflowGeometry workflowGeometry, final XMLElement nodeXML)
	    throws Exception {
	// If a url attribute exists, its value overwrites any script attribute before the node is
	// built.
	if (nodeXML.getStringAttribute("url") != null) {
	    nodeXML.setStringAttribute("script", nodeXML
		    .getStringAttribute("url"));
	}

	return new ScilabNode(workflowGeometry, nodeXML);
    }

    @Override
    public boolean supportsGrid() {
	return true;
    }

    @Override
    public Color getGridColor() {
	return new Color(249, 41, 41);
    }

    @Override
    public IntegrationUtils getRemotePreferences(
	    final OSUtils.OSFamily os, final boolean x64) {
	// Returns a new preferences object for the given OS family and word size on each call.
	return new ScilabUtils(os, x64);
    }

    @Override
    public Class<ScilabIntegration> getIntegrationClass() {
        return ScilabIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(final GridApplicationNode applicationNode) {
        // The cast throws ClassCastException if the node is not a ScilabNode.
        return new ScilabIntegrationHelper((ScilabNode) applicationNode);
    }

}
