/*
 * Plugs the calculator node type into the workflow node library: it supplies bundle-backed strings
 * and icons, the help set, a shared configuration editor, and toolbar and group placement. It
 * builds calculator nodes in two ways, from a script file dropped on the canvas or from saved
 * workflow XML. When reading XML it can write an embedded EXPRESSION out to the node's script
 * file. Grid runs get a CalculatorIntegrationHelper, and preferences come from CalculatorUtils:
 * one shared local instance, or a new one for each remote OS request.
 */
package it.velrotix.integration.calculator.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.calculator.CalculatorUtils;
import it.velrotix.integration.calculator.job.CalculatorIntegration;
import it.velrotix.integration.calculator.job.CalculatorIntegrationHelper;
import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.gui.swing.CalculatorGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CalculatorNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * One loader serves icon lookups in getIcon and help set lookups in getHelpSet, so both
	 * resolve resources the same way.
	 */
	private static final ClassLoader CLASS_LOADER = CalculatorNodeManager.class
			.getClassLoader();
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("it.velrotix.integration.calculator.resources.calculator");

	@SuppressWarnings("All")
	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	@SuppressWarnings("All")
	public static ImageIcon getIcon(String key) {
		// The key names a bundle entry holding a resource path, and that path is then loaded
		// through CLASS_LOADER.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	/**
	 * This initializer calls getString, so it works only because RESOURCES is declared, and
	 * therefore initialized, above it; moving these fields above RESOURCES would break class
	 * loading.
	 */
	private static final String TOOLTIP = getString("calculator.tooltip");

	private static final String HELPSET = getString("calculator.helpset");

	private static final String LICENSE_KEY = "calculator";

	/**
	 * Created on the first call to getNodeConfigurationEditor, then returned to every caller.
	 */
	private static NodeConfigurationEditor EDITOR;

	/**
	 * Returned as-is by getPreferences; getRemotePreferences builds its own instances instead.
	 */
	private static CalculatorUtils PREFERENCES = new CalculatorUtils();

	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
				HELPSET));
	}

	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			EDITOR = new CalculatorGNodeEditor();
		}
		return EDITOR;
	}

	/** A dropped file reaches importFile only when accepted here: a script named like the node's own. */
	public boolean canImportFile(File file) {
		String name = CalculatorNode.CALCULATOR_SCRIPTNAME;
		// Only the extension counts: the suffix from the last '.' of CALCULATOR_SCRIPTNAME. For a
		// name shaped like a.b, any file ending in .b is accepted.
		return file.getName().endsWith(name.substring(name.lastIndexOf('.')));
	}

	public Node importFile(WorkflowCanvas workflow, Point point, File file)
			throws WorkflowModelVetoException {
		CalculatorNode n = new CalculatorNode(workflow.getWorkflowModel()
				.getWorkflowGeometry(), workflow.getSubsystemId().intValue(),
				point.x, point.y);
		// The node is added before its script is read, so an IOException surfaces as a veto
		// carrying its message after the node is already in the model.
		workflow.getWorkflowModel().addNode(n);

		try {
			n.importScriptFile(file);
		} catch (IOException e) {
			throw new WorkflowModelVetoException(
					"Unable to import script file: " + e.getLocalizedMessage(),
					null);
		}
		return n;
	}

	@Override
	public Class<CalculatorNode> getNodeClass() {
		return CalculatorNode.class;
	}

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_SCRIPTS;
	}

	public boolean addToToolBar() {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return CalculatorNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {
		return CalculatorNode.ICON16;
	}

	public Node readNode(XMLGeometry geometry,
			WorkflowGeometry workflowGeometry, XMLElement xmlNode)
			throws Exception {
		CalculatorNode node = new CalculatorNode(workflowGeometry, xmlNode);
		// A missing EXPRESSION child, or one with no content, skips the file write, and the node
		// is returned as read.
		final XMLElement expElement = xmlNode.getChildByTagName("EXPRESSION");

		// when a temp dir is set, write the embedded expression to the script file
		if (workflowGeometry.getTempDir() != null && expElement != null
				&& expElement.getContent() != null) {
			String expression = expElement.getContent();
			// A legacy node has no script file attribute: its script goes to the embedded default.
			if (node.getScriptFile() == null) {
				node.setScriptFile(NodeFileProperty.createEmbeddedURI(CalculatorNode.SCRIPT_FILE_ATTR,
						CalculatorNode.CALCULATOR_SCRIPTNAME));
			}
			// Parent directories are created first so that saveToFile has a directory to write
			// into; the URI is resolved again for the write.
			node.getUriHandler().resolve(node.getScriptFile()).getParentFile()
					.mkdirs();
			IOUtils.saveToFile(expression,
					node.getUriHandler().resolve(node.getScriptFile()));
		}

		return node;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}

	@Override
	public boolean supportsGrid() {
		return true;
	}

	@Override
	public Color getGridColor() {
		// A light yellow, used as this node type's colour in grid views.
		return new Color(247, 243, 129);
	}

	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
			GridApplicationNode appNode) {
		// appNode must be a CalculatorNode; any other node type fails the cast.
		return new CalculatorIntegrationHelper((CalculatorNode) appNode);
	}

	@Override
	public IntegrationUtils getPreferences() {
		return PREFERENCES;
	}

	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily remoteOSFamily,
			boolean is64bit) {
		// A new CalculatorUtils is built for each call, set up for the given remote OS family and
		// bitness.
		return new CalculatorUtils(remoteOSFamily, is64bit);
	}

	@Override
	public Class<CalculatorIntegration> getIntegrationClass() {
		return CalculatorIntegration.class;
	}
}
