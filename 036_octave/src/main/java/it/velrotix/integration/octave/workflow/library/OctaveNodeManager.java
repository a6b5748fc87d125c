/*
 * Registers Octave script nodes with the workflow node library. It supplies the node class,
 * toolbar icons, tooltip, help set and license key. It turns dropped .m files into nodes on the
 * canvas, rebuilds nodes from saved XML, and hands out the preferences and integration helper used
 * for local or grid runs. Static fields are initialised in source order, so RESOURCES must stay
 * above every field that calls getString.
 */
package it.velrotix.integration.octave.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.octave.OctaveUtils;
import it.velrotix.integration.octave.job.OctaveIntegration;
import it.velrotix.integration.octave.job.OctaveIntegrationHelper;
import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.gui.swing.OctaveGNodeEditor;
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

public class OctaveNodeManager extends JobAgentIntegrationNodeManager {

	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.octave.resources.octave");
	private static final ClassLoader CLASS_LOADER = OctaveNodeManager.class.getClassLoader();
	
	
	public static String getString(final String key) {
		return RESOURCES.getString(key);
	}
	
	

	/**
	 * Looks up the key to get a classpath resource path, then loads that image through this
	 * class's loader; an unknown key throws MissingResourceException.
	 */
	public static ImageIcon getIcon(final String key) {
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}


	
	
	/**
	 * The extension "m" is what canImportFile matches dropped files against.
	 */
	public final static FileFormat OCTAVE_FILE_FORMAT = new FileFormat(
			getString("octave.file.filter.octave"), "m", null, false);
	public final static String OCTAVE_LABEL = getString("octave.prefs.label.octave");
	/**
	 * Created on first request and then shared by every instance of this manager.
	 */
	private static NodeConfigurationEditor EDITOR = null;
	private static final String LICENSE_KEY = "octave";
	private static final String TOOLTIP = getString("octave.tooltip");
	private static final String HELPSET = getString("octave.helpset");
	/**
	 * A single shared local-machine instance, unlike getRemotePreferences, which builds a new one
	 * on each call.
	 */
	private static final OctaveUtils preferences = new OctaveUtils();

	
	
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}



	public Class<OctaveNode> getNodeClass() {
		return OctaveNode.class;
	}



	public String getDescriptorName() {
		return TOOLTIP;
	}



	public String getGroupID() {
		return NodeLibrary.GROUP_APPLICATIONS;
	}



	public String getLicenseKey() {
		return LICENSE_KEY;
	}



	public boolean addToToolBar() {
		return true;
	}



	public Icon getToolBarNormalIcon() {
		return OctaveNode.ICON24;
	}



	public Icon getToolBarSmallIcon() {
		return OctaveNode.ICON16;
	}



	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			EDITOR = new OctaveGNodeEditor();
		}
		return EDITOR;
	}

	
	
	/**
	 * Accepts every OS family.
	 */
	public boolean isOSValid(final OSUtils.OSFamily os) {
		return true;
	}



	@Override
	public IntegrationUtils getPreferences() {
		return getNodePreferences();
	}

	
	
	public static OctaveUtils getNodePreferences() {
		return preferences;
	}
	
	
	
	/**
	 * The node takes its geometry and subsystem id from the canvas. It is added to the model
	 * before the script is attached, so a veto from addNode propagates and no file is set.
	 */
	public Node importFile(final WorkflowCanvas workflow, final Point point, final File file) throws WorkflowModelVetoException {
		final OctaveNode octaveNode = new OctaveNode(workflow.getWorkflowModel()
				.getWorkflowGeometry(), workflow.getSubsystemId().intValue(),
				point.x, point.y);

		workflow.getWorkflowModel().addNode(octaveNode);
		octaveNode.setMFile(file.toURI());

		return octaveNode;
	}



	public boolean canImportFile(final File file) {
		// Case-sensitive suffix test: "solve.m" matches, but "solve.M" and "solve.mat" do not.
		return file.getName().endsWith('.' + OCTAVE_FILE_FORMAT.getExtension());
	}



	public Node readNode(final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception {
		return new OctaveNode(workflowGeometry, nodeXML);
	}



	public boolean supportsGrid() {
		return true;
	}



	public Color getGridColor() {
		// Orange (red 255, green 157, blue 28) marks Octave nodes in grid views.
		return new Color(255,157,28);
	}



	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
		return new OctaveUtils(os, x64);
	}



	public Class<OctaveIntegration> getIntegrationClass() {
		return OctaveIntegration.class;
	}



	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(final GridApplicationNode gridApplicationNode) {
		// The argument must be an OctaveNode, or the cast throws ClassCastException.
		return new OctaveIntegrationHelper((OctaveNode) gridApplicationNode);
	}
}
