/*
 * Plugs Mathcad worksheet nodes into the workflow node library. A static resource bundle supplies
 * the tooltip, help set name and file filter labels. Importing a worksheet file places a new
 * MathcadNode on the canvas and points it at that file. Local and remote preferences are offered
 * only for Windows. For grid runs, each node gets its own integration helper.
 */
package it.velrotix.integration.mathcad.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.mathcad.MathcadUtils;
import it.velrotix.integration.mathcad.job.MathcadIntegration;
import it.velrotix.integration.mathcad.job.MathcadIntegrationHelper;
import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.gui.swing.MathcadGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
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

public class MathcadNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * Needed to load resources
	 */
	private static final ClassLoader CLASS_LOADER = MathcadNodeManager.class.getClassLoader();

	/**
	 * Must stay above the fields that call getString while initializing, because static
	 * initializers run in textual order and RESOURCES would still be null for them.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.mathcad.resources.mathcad");

	private static final String TOOLTIP = getString("mathcad.tooltip");

	private static final String HELPSET = getString("mathcad.helpset");

	/**
	 * The extension is stored without its dot, and canImportFile adds the dot when it matches file
	 * names.
	 */
	public static final FileFormat MCD_FORMAT = new FileFormat(getString("mathcad.label.file.filter.mcd"), "mcd", null, false);

	public static final FileFormat MCT_FORMAT = new FileFormat(getString("mathcad.label.file.filter.mct"), "mct", null, false);

	public static final FileFormat XMCD_FORMAT = new FileFormat(getString("mathcad.label.file.filter.xmcd"), "xmcd", null, false);

	public static final FileFormat XMCDZ_FORMAT = new FileFormat(getString("mathcad.label.file.filter.xmcdz"), "xmcdz", null, false);

	public static final FileFormat XMCT_FORMAT = new FileFormat(getString("mathcad.label.file.filter.xmct"), "xmct", null, false);

	/**
	 * Created on first request and then shared by every instance of this manager.
	 */
	private static NodeConfigurationEditor EDITOR;

	private static final String LICENSE_KEY = "mathcad";

	private static final MathcadUtils PREFERENCES = new MathcadUtils();

	public Node importFile(final WorkflowCanvas workflow, final Point point, final File file) throws WorkflowModelVetoException {
		// The node takes the canvas point as its position and the canvas subsystem id as its
		// subsystem.
		MathcadNode mathcadNode = new MathcadNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId()
				.intValue(), point.x, point.y);
		// If the model vetoes the node, the exception leaves the method before a worksheet is
		// assigned.
		workflow.getWorkflowModel().addNode(mathcadNode);

		mathcadNode.setWorksheet(file.toURI());
		return mathcadNode;
	}

	public boolean canImportFile(final File file) {
		// Matching is case-sensitive on the full suffix. For example, "a.xmcdz" matches only the
		// xmcdz format, while "a.XMCD" matches none.
		return file.getName().endsWith('.' + MCD_FORMAT.getExtension()) || file.getName().endsWith('.' + MCT_FORMAT.getExtension())
				|| file.getName().endsWith('.' + XMCD_FORMAT.getExtension()) || file.getName().endsWith('.' + XMCDZ_FORMAT.getExtension())
				|| file.getName().endsWith('.' + XMCT_FORMAT.getExtension());
	}

	public static String getString(final String key) {
		return RESOURCES.getString(key);
	}

	public static ImageIcon getIcon(final String key) {
		// The bundle value for the key is a resource path, which is resolved through this class's
		// loader.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	public HelpSet getHelpSet() throws HelpSetException {
		// Looks up the help set by its bundle-provided name on the same class loader.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	public Class<MathcadNode> getNodeClass() {
		return MathcadNode.class;
	}

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_APPLICATIONS;
	}

	public boolean addToToolBar() {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return MathcadNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {
		return MathcadNode.ICON16;
	}

	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			EDITOR = new MathcadGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public IntegrationUtils getPreferences() {
		// Returns null when the inherited current-OS check fails, so callers must handle a missing
		// preferences object.
		return isCurrentOSValid() ? PREFERENCES : null;
	}

	public static MathcadUtils getMathcadPreferences() {
		return PREFERENCES;
	}

	/**
	 * Only the Windows family is accepted.
	 */
	public boolean isOSValid(final OSUtils.OSFamily os) {
		return os.equals(OSUtils.OSFamily.WIN);
	}

	public boolean supportsGrid() {
		return true;
	}

	public Color getGridColor() {
		// RGB values 10, 200 and 0 give a green tone.
		return new Color(10, 200, 0);
	}

	@Override
	public IntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
		if (isOSValid(os)) {
			// Each call builds a fresh instance for the target OS and bitness instead of reusing
			// the shared local PREFERENCES.
			return new MathcadUtils(os, x64);
		}

		return null;
	}

	public Class<MathcadIntegration> getIntegrationClass() {
		return MathcadIntegration.class;
	}

	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(final GridApplicationNode applicationNode) {
		// The cast requires a MathcadNode, and any other node type throws ClassCastException.
		return new MathcadIntegrationHelper((MathcadNode) applicationNode);
	}

}
