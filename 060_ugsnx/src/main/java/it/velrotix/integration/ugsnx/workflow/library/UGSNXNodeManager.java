/*
 * Registers a CAD workflow node type in the node library. It supplies the library metadata (help
 * set, icons, toolbar entry, license key, group and grid colour) and turns dropped part or
 * simulation files into nodes. It reads saved node XML, rewriting the older "url" attribute and v3
 * input/output children into PORT_MAPPING elements before building the node. The static state is
 * shared by every instance: the resource bundle, one lazily built editor and one preferences
 * object.
 */
package it.velrotix.integration.ugsnx.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.ugsnx.UGSNXUtils;
import it.velrotix.integration.ugsnx.job.UGSNXIntegrationHelper;
import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.integration.ugsnx.remote.UGSNXIntegration;
import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.gui.swing.UGSNXGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class UGSNXNodeManager extends JobAgentIntegrationNodeManager {

	private static final ClassLoader CLASS_LOADER = UGSNXNodeManager.class
			.getClassLoader();

	/**
	 * Static fields initialise in textual order, so this bundle must stay declared above HELPSET,
	 * the two formats and TOOLTIP, which read from it while the class loads.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("it.velrotix.integration.ugsnx.resources.ugsnx");

	/**
	 * A missing key under the label or tree-icon prefixes yields null so callers can treat it as
	 * optional; any other missing key rethrows MissingResourceException.
	 */
	public static String getString(String key) {
		try {
			return RESOURCES.getString(key);
		} catch (final MissingResourceException e) {
			if (key.startsWith("ugsnx.types.label.")
					|| key.startsWith("ugsnx.tree.icon."))
				return null;
			else
				throw e;
		}
	}

	/**
	 * Returns null when the key is missing, its value is null, or the class loader finds no
	 * resource at that path.
	 */
	public static ImageIcon getIcon(String key) {
		try {
			final String path = getString(key);
			final URL resource = path == null ? null : CLASS_LOADER.getResource(path);
			return resource == null ? null : new ImageIcon(resource);
		} catch (final MissingResourceException ex) {
			return null;
		}
	}

	private static final String HELPSET = getString("ugsnx.helpset");
	public static final FileFormat UGSNX_PART_FORMAT = new FileFormat(
			getString("ugsnx.file.filter.prt"), "prt", null, false);
	public static final FileFormat UGSNX_SIM_FORMAT = new FileFormat(
			getString("ugsnx.file.filter.sim"), "sim", null, false);

	private static final String LICENSE_KEY = "ugsnx";

	// in case we need to read a v3 geometry
	private static final String V3_INPUT_TAG = "input";
	/**
	 * These v3 names are matched case-insensitively by readNode when converting older saved nodes.
	 */
	private static final String V3_OUTPUT_TAG = "output";
	private static final String V3_IN_INTRO_TAG = "xmlinputintro";
	private static final String V3_OUT_INTRO_TAG = "xmloutputintro";
	private static final String V3_VAR_ATTR = "varid";
	private static final String V3_PARAM_ATTR = "parameter";
	private static final String V3_FULL_PATH_ATTR = "fulltreepath";

	// ------------- preferences -----------------------	
	private static final UGSNXUtils preferences = new UGSNXUtils();

	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
				HELPSET));
	}

	public Class<UGSNXNode> getNodeClass() {
		return UGSNXNode.class;
	}

	private static final String TOOLTIP = getString("ugsnx.tooltip");

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_CADS;
	}

	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	public boolean addToToolBar() {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return UGSNXNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {
		return UGSNXNode.ICON16;
	}

	/**
	 * Static, so the editor created on the first request is reused by every manager instance.
	 */
	private static NodeConfigurationEditor EDITOR;

	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null)
			EDITOR = new UGSNXGNodeEditor();
		return EDITOR;
	}

	@Override
	public IntegrationUtils getPreferences() {
		// Callers get null instead of the shared preferences when the current OS fails isOSValid,
		// which accepts only the WIN family.
		return isCurrentOSValid() ? preferences : null;
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		return os.equals(OSUtils.OSFamily.WIN);
	}

	public static UGSNXUtils getNodePreferences() {
		return preferences;
	}

	/**
	 * A part or a simulation file dropped on the canvas becomes a node (importFile).
	 */
	public boolean canImportFile(File file) {
		// Compares the name suffix against each format's extension with a leading dot;
		// String.endsWith is case-sensitive, so only the exact case matches.
		return file.getName().endsWith("." + UGSNX_PART_FORMAT.getExtension())
				|| file.getName().endsWith("." + UGSNX_SIM_FORMAT.getExtension());
	}

	/**
	 * The node is placed at the drop point and added to the model, then the file URI is stored as
	 * its part file, simulation files included.
	 */
	public Node importFile(WorkflowCanvas workflow, Point point, File file)
			throws WorkflowModelVetoException {
		final UGSNXNode ugsnxNode = new UGSNXNode(workflow.getWorkflowModel()
				.getWorkflowGeometry(), workflow.getSubsystemId(), point.x,
				point.y);
		workflow.getWorkflowModel().addNode(ugsnxNode);
		ugsnxNode.setPartFile(file.toURI());
		return ugsnxNode;
	}

	public Node readNode(XMLGeometry xmlGeometry,
			WorkflowGeometry workflowGeometry, XMLElement nodeXML)
			throws Exception {

		// backward compatible:
		if (nodeXML.getStringAttribute("url") != null) {
			try {
				// The URL's file component is percent-decoded into the "part" attribute and "url"
				// is dropped. For example, "file:/C:/my%20parts/a.prt" becomes "/C:/my
				// parts/a.prt"; a malformed URL only logs a warning and leaves "url" in place.
				final URL url = new URL(nodeXML.getStringAttribute("url"));
				nodeXML.setStringAttribute("part", URLDecoder.decode(url.getFile(), "UTF-8"));
				nodeXML.removeAttribute("url");
			} catch (MalformedURLException ex) {
				Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert url", ex);
			}
		}

		// convert v3 input/output children into port mappings, drop the intro children
		for (final XMLElement childXML : nodeXML.getChildren()) {
			// Intro children are simply discarded; they have no counterpart in the port-mapping
			// form.
			if (V3_IN_INTRO_TAG.equalsIgnoreCase(childXML.getName())
					|| V3_OUT_INTRO_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
			} else if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
				final XMLElement portMapping;
				nodeXML.removeChild(childXML);
				// A missing varid defaults to 0. A child whose id is not in the XML geometry is
				// removed without creating a mapping.
				final Integer nodeId = new Integer(childXML.getIntAttribute(
						V3_VAR_ATTR, 0));
				if (xmlGeometry.contains(nodeId)) {
					final String paramName = childXML
							.getStringAttribute(V3_PARAM_ATTR);
					final String fullPath = childXML
							.getStringAttribute(V3_FULL_PATH_ATTR);
					portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					// Input mappings use connector 1 and output mappings below use 3; both carry
					// the referenced node id.
					portMapping.setIntAttribute("connector", 1);
					portMapping.setIntAttribute("nodeid", nodeId);
					final Class<?> dataClass = xmlGeometry
							.getDataClass(nodeId);
					// The port combines the referenced geometry node's data class with the v3
					// parameter name and tree path, and is serialised as the mapping's only child.
					final Port port = new UGSNXPort(dataClass, paramName,
							fullPath);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			} else if (V3_OUTPUT_TAG
					.equalsIgnoreCase(childXML.getName())) {
				final XMLElement portMapping;
				nodeXML.removeChild(childXML);
				final Integer nodeId = new Integer(childXML.getIntAttribute(
						V3_VAR_ATTR, 0));
				if (xmlGeometry.contains(nodeId)) {
					final String paramName = childXML
							.getStringAttribute(V3_PARAM_ATTR);
					final String fullPath = childXML
							.getStringAttribute(V3_FULL_PATH_ATTR);
					portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					portMapping.setIntAttribute("connector", 3);
					portMapping.setIntAttribute("nodeid", nodeId);
					final Class<?> dataClass = xmlGeometry
							.getDataClass(nodeId);
					final Port port = new UGSNXPort(dataClass, paramName,
							fullPath);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			}
		}
		// The node is built from the rewritten XML, so it only ever sees the part attribute and
		// PORT_MAPPING children.
		return new UGSNXNode(workflowGeometry, nodeXML);
	}

	public Class<UGSNXIntegration> getIntegrationClass() {
		return UGSNXIntegration.class;
	}

	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
			GridApplicationNode applicationNode) {
		// The cast requires the grid node to be a UGSNXNode; any other type throws
		// ClassCastException.
		return new UGSNXIntegrationHelper((UGSNXNode) applicationNode);
	}

	public static boolean isSimulationFile(final String fileName) {
		if (fileName == null)
			return false;
		// Matches the bare extension with no dot, so "case.sim" gives true; a null name gives
		// false.
		return fileName.endsWith(UGSNX_SIM_FORMAT.getExtension());
	}

	public static boolean isSimulationFile(final File file) {
		if (file == null)
			return false;
		// A null file gives false; otherwise only its name is checked, not its contents.
		return isSimulationFile(file.getName());
	}

	public boolean supportsGrid() {
		return true;
	}

	public Color getGridColor() {
		// Pure blue, with RGB components 0, 0 and 255.
		return new Color(0, 0, 255);
	}
	
	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64){
		// Each call builds a fresh preferences object for the given OS and 64-bit flag instead of
		// returning the shared one; non-WIN families get null.
		if(isOSValid(os)) {
			return new UGSNXUtils(os, x64);
		} else {
			return null;
		}
	}

	public IntrospectorInterface getIntrospector(ApplicationNode node)
			throws Exception {
		// The cast requires an UGSNXNode, otherwise ClassCastException; the introspector is
		// created anew for each call.
		UGSNXNode ugsnxNode=(UGSNXNode)node;
		return new Introspector(ugsnxNode);
	}
}
