/*
 * Registers a Windows-only workflow node type with the node library and supplies its icons, help
 * set, licence key, grid colour, file formats, configuration editor, integration helper, pool
 * handler and introspector. Dropping a .jproj file creates a node at the drop point and points it
 * at that file. readNode rewrites saved node XML before the node is built. For specifications
 * null, 4.0 and 4.1 it prunes unsupported ports, and for version-3 nodes it converts the old type,
 * url and input/output children into the current type, model and PORT_MAPPING form.
 */
package it.velrotix.integration.jmag.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.jmag.JMagUtils;
import it.velrotix.integration.jmag.job.JMagIntegrationHelper;
import it.velrotix.integration.jmag.job.JMagPoolHandler;
import it.velrotix.integration.jmag.props.JMagPort;
import it.velrotix.integration.jmag.remote.JMagIntegration;
import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.gui.swing.JMagGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.PoolHandler;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * NodeManager for JMagNode.
 */
public class JMagNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * The help set and the icon resources are resolved through this class loader, so lookups are
	 * relative to the classpath that loaded this class.
	 */
	public static final ClassLoader CLASS_LOADER = JMagNodeManager.class.getClassLoader();

	/**
	 * Declared above every field that calls getString, because static fields initialise in textual
	 * order; placed lower, getString would read a null bundle and fail during class loading.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.jmag.resources.jmag");

	private static final String HELPSET = getString("jmag.helpset");

	private static final String TOOLTIP = getString("jmag.tooltip");

	private static final String LICENSE_KEY = "jmag";

	/**
	 * isVersion3 compares a node's "type" attribute with this exact string to detect version-3
	 * XML.
	 */
	private static final String V3_JMAGNODE_CLASSNAME = "it.velrotix.procint.workflow.JMagNode";

	private static final String V3_INPUT_TAG = "input";

	private static final String V3_OUTPUT_TAG = "output";

	/**
	 * readNode removes intro children of both kinds outright and does not convert them.
	 */
	private static final String V3_IN_INTRO_TAG = "xmlinputintro";

	private static final String V3_OUT_INTRO_TAG = "xmloutputintro";

	private static final String V3_VAR_ATTR = "varid";

	private static final String V3_PARAM_ATTR = "parameter";

	private static final String V3_FULL_PATH_ATTR = "fulltreepath";

	private static final String V3_JMAGID_ATTR = "jmagid";

	private static final String V3_JMAG_TYPE_ATTR = "jmagtype";

	/**
	 * canImportFile tests only this format's extension; the script and executable formats are not
	 * consulted there.
	 */
	public static final FileFormat JMAG_JPROJ_FILE_FORMAT = new FileFormat(
		getString("jmag.file.filter.jproj"),
		"jproj",
		null,
		false
	);

	public static final FileFormat JSCRIPT_FORMAT = new FileFormat(
		getString("jmag.file.filter.js"),
		"js",
		null,
		false
	);

	public static final FileFormat VBSCRIPT_FORMAT = new FileFormat(
		getString("jmag.file.filter.vbs"),
		"vbs",
		null,
		false
	);

	public static final FileFormat PYTHONSCRIPT_FORMAT = new FileFormat(
		getString("jmag.file.filter.py"),
		"py",
		null,
		false
	);

	public static final FileFormat JMAG_EXE_FILE_FORMAT = new FileFormat(
		getString("jmag.file.exe.filter"),
		"exe",
		null,
		false
	);

	/**
	 * One shared instance; getNodePreferences returns it on any OS, while getPreferences withholds
	 * it off Windows.
	 */
	private static final JMagUtils preferences = new JMagUtils();

	public static JMagUtils getNodePreferences() {
		return preferences;
	}

	@Override
	public IntegrationUtils getPreferences() {
		// Yields null on any OS other than Windows, so callers must expect null.
		return isCurrentOSValid() ? preferences : null;
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return JMagNode.ICON24;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Only the WIN family qualifies; isOSValid also gates getRemotePreferences.
		return os.equals(OSUtils.OSFamily.WIN);
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return JMagNode.ICON16;
	}

	@Override
	public Class<JMagNode> getNodeClass() {
		return JMagNode.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public String getDescriptorName() {
		return TOOLTIP;
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_CAE;
	}

	@Override
	public boolean supportsGrid() {
		return true;
	}

	@Override
	public Color getGridColor() {
		// RGB (102, 0, 204), used to colour this node type in grid views.
		return new Color(0x66, 0x00, 0xcc);
	}

	@Override
	public AbstractIntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
		// Builds a fresh utils object for the remote host's OS and bitness instead of reusing the
		// shared local one, and returns null for non-Windows hosts.
		return isOSValid(os) ? new JMagUtils(os, x64) : null;
	}

	@Override
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// Created lazily on the first call and reused afterwards, so each manager instance holds
		// at most one editor.
		if (EDITOR == null) {
			EDITOR = new JMagGNodeEditor();
		}
		return EDITOR;
	}

	private NodeConfigurationEditor EDITOR;

	public static ImageIcon getIcon(final String key) {
		// The bundle value for the key is a classpath resource path, and the image is loaded from
		// the URL it resolves to.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	public static String getString(final String key) {
		return RESOURCES.getString(key);
	}

	@Override
	public Node importFile(WorkflowCanvas canvas, Point point, File file) throws WorkflowModelVetoException {
		// The node is placed at the drop point inside the canvas's current subsystem. If addNode
		// vetoes it, the exception propagates and setModelFile is never reached.
		JMagNode node = new JMagNode(canvas.getWorkflowModel().getWorkflowGeometry(), canvas.getSubsystemId(), point.x,
			point.y);
		canvas.getWorkflowModel().addNode(node);
		node.setModelFile(file.toURI());
		return node;
	}

	@Override
	public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
		// Accepts anything the parent accepts, plus version-3 nodes identified by their type
		// attribute.
		return super.canReadNode(geometryXML, nodeXML) || isVersion3(nodeXML);
	}

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
		throws Exception {
		String xmlSpecification = specificationFromNode(nodeXML);
		// Missing specification is treated like 4.0/4.1. Example: a PORT whose classname is
		// NamePort is dropped, a JMagPort with datatype="double" is kept, and a JMagPort with no
		// datatype is dropped.
		if (xmlSpecification == null || xmlSpecification.equals("4.1") || xmlSpecification.equals("4.0")) {
			// drop name ports and JMag ports without a data type
			for (XMLElement portMappingXML : nodeXML.getChildrenByTagName("PORT_MAPPING")) {
				for (XMLElement portXML : portMappingXML.getChildrenByTagName("PORT")) {
					String className = portXML.getStringAttribute("classname");
					if (className.equalsIgnoreCase(NamePort.class.getCanonicalName())
						|| (className.equalsIgnoreCase(JMagPort.class.getCanonicalName())
							&& (portXML.getStringAttribute("datatype") == null))) {
						portMappingXML.removeChild(portXML);
					}
				}
			}

		}
		if (isVersion3(nodeXML)) {
			// The type is rewritten first, so the constructor at the end sees the current node
			// class rather than the version-3 name.
			nodeXML.setStringAttribute("type", JMagNode.class.getName());
			if (nodeXML.getStringAttribute("url") != null) {
				try {
					// Example: "file:/C:/m/a%20b.jproj" gives getFile "/C:/m/a%20b.jproj", which
					// decodes to "/C:/m/a b.jproj" and is stored as "model". On a malformed URL
					// the "url" attribute is left in place and a warning is logged.
					URL url = new URL(nodeXML.getStringAttribute("url"));
					nodeXML.setStringAttribute("model", URLDecoder.decode(url.getFile(), "UTF-8"));
					nodeXML.removeAttribute("url");
				} catch (MalformedURLException ex) {
					Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert url", ex);
				}
			}

				for (XMLElement childXML : nodeXML.getChildren()) {
					// Intro children fall to the else branch and are removed. Input and output
					// children are converted, and any other child is left untouched.
					if (!V3_IN_INTRO_TAG.equalsIgnoreCase(childXML.getName()) && !V3_OUT_INTRO_TAG.equalsIgnoreCase(childXML.getName())) {
						if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
							nodeXML.removeChild(childXML);
							// varid defaults to 0 when absent. The child is removed either way,
							// but a PORT_MAPPING is added only when the geometry contains that id,
							// so inputs pointing at unknown ids vanish.
							Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
							if (xmlGeometry.contains(nodeId)) {
								childXML.getStringAttribute(V3_PARAM_ATTR);
								String fullPath = childXML.getStringAttribute(V3_FULL_PATH_ATTR);
								childXML.getIntAttribute(V3_JMAGID_ATTR, 0);
								childXML.getStringAttribute(V3_JMAG_TYPE_ATTR);
								XMLElement portMapping = new XMLElement();
								portMapping.setName("PORT_MAPPING");
								// Inputs map to connector 1 here, and outputs to connector 3
								// below.
								portMapping.setIntAttribute("connector", 1);
								portMapping.setIntAttribute("nodeid", nodeId);
								xmlGeometry.getDataClass(nodeId);
								System.err.println("full tree path spec 3 : " + fullPath);
								nodeXML.addChild(portMapping);
							}

						} else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
							nodeXML.removeChild(childXML);
							Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
							if (xmlGeometry.contains(nodeId)) {
								childXML.getStringAttribute(V3_PARAM_ATTR);
								childXML.getStringAttribute(V3_FULL_PATH_ATTR);
								childXML.getIntAttribute(V3_JMAGID_ATTR, 0);
								childXML.getStringAttribute(V3_JMAG_TYPE_ATTR);
								XMLElement portMapping = new XMLElement();
								portMapping.setName("PORT_MAPPING");
								portMapping.setIntAttribute("connector", 3);
								portMapping.setIntAttribute("nodeid", nodeId);
								xmlGeometry.getDataClass(nodeId);
								nodeXML.addChild(portMapping);
							}
						}
					} else {
						nodeXML.removeChild(childXML);
					}
				}
		}

		// Built from the rewritten XML, so every conversion above must finish before this call.
		return new JMagNode(workflowGeometry, nodeXML);
	}

	@Override
	public boolean canImportFile(File file) {
		String path = file.getAbsolutePath();
		// The suffix match is case-sensitive: "a.jproj" is accepted but "A.JPROJ" is not.
		if (path.endsWith('.' + JMAG_JPROJ_FILE_FORMAT.getExtension())) {
			return true;
		}
		return false;
	}

	public boolean isVersion3(XMLElement nodeXML) {
		// Expects the node XML to carry a "type" attribute.
		return nodeXML.getStringAttribute("type").equals(V3_JMAGNODE_CLASSNAME);
	}

	@Override
	public Class<JMagIntegration> getIntegrationClass() {
		return JMagIntegration.class;
	}

	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
		GridApplicationNode applicationNode) {
		// The node passed in must be a JMagNode, otherwise the cast throws ClassCastException.
		return new JMagIntegrationHelper((JMagNode) applicationNode);
	}

	@Override
	public Class<? extends PoolHandler> getPoolHandlerClass() {
		return JMagPoolHandler.class;
	}

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		// Same cast requirement: a node of another class throws ClassCastException before an
		// Introspector is built.
		JMagNode jNode = (JMagNode) node;
		return new Introspector(jNode);
	}
}
