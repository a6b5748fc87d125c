/*
 * Supplies the workflow library with everything the Python node needs: its node and integration
 * classes, editor, help set, preferences, icons, toolbar and grid settings, with labels and paths
 * read from a resource bundle. Most of the logic is in loading, where canReadNode also accepts 3.x
 * ScriptNodes whose language is Python. readNode then rewrites the node XML in place before
 * building a PythonNode. For a 3.x ScriptNode it converts the type, termination and default
 * variables; for any other node it converts a numeric termination. In both cases it turns INPUTVAR
 * and OUTPUTVAR children into PORT_MAPPING elements. The preferences object and the lazily built
 * editor are static, so all instances share them.
 */
package it.velrotix.integration.python.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.python.PythonUtils;
import it.velrotix.integration.python.job.PythonIntegration;
import it.velrotix.integration.python.job.PythonIntegrationHelper;
import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.gui.swing.PythonGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * Factory class that owns the three beans that compose an integrated node
 */


public class PythonNodeManager extends JobAgentIntegrationNodeManager {
	// -
	// Constants used for getting information from v3.x workflow files
	// -
	private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
	private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
	/**
	 * A 3.x ScriptNode is treated as Python only when its language attribute equals this code.
	 */
	private static final int V3_SCRIPTNODE_LANGUAGE_PYTHON = 2;
	private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";

	/**
	 * These names are written as the default cwd, idvar, uservar, prjvar and exitvar attributes of
	 * every converted 3.x node.
	 */
	private static final String V3_PYTHONJOB_CWD_VAR = "CWD";
	private static final String V3_PYTHONJOB_ID_VAR = "DESIGN_ID";
	private static final String V3_PYTHONJOB_USER_VAR = "VELROTIX_USER";
	private static final String V3_PYTHONJOB_PRJ_VAR = "PROJECT_NAME";
	private static final String V3_PYTHONJOB_EXIT_VAR = "EXIT_VALUE";
	/**
	 * Tag names are matched case-insensitively in readNode; each element carries a varname and a
	 * varid attribute.
	 */
	private static final String V3_INPUT_TAG = "INPUTVAR";
	private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
	private static final String V3_NAME_ATTR = "varname";
	private static final String V3_VAR_ATTR = "varid";
	/**
	 * Numeric termination codes from older files, mapped to LineSeparator values by
	 * convertScriptNodes and fixIntermediateV4LineTermination.
	 */
	private static final int V3_TERMINATION_PLATFORM_MODE = -1;
	private static final int V3_TERMINATIONDOS_MODE = 0;
	private static final int V3_TERMINATIONUNIX_MODE = 1;

	private static final ClassLoader CLASS_LOADER = PythonNodeManager.class
			.getClassLoader();
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("it.velrotix.integration.python.resources.python");

	private static final String LICENSE_KEY = "python";

	/**
	 * The shared preferences for the integration
	 */
	private static final PythonUtils preferences = new PythonUtils();

	/**
	 * 
	 * @param key the resource key
	 * @return a String from ResourceBundle
	 */
	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	/**
	 * 
	 * @param key the resource key of the icon path
	 * 
	 * @return a ImageIcon from resources
	 */
	public static ImageIcon getIcon(String key) {
		// The key is resolved twice: first to a path string through the bundle, then to a
		// class-path resource through CLASS_LOADER.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	/**
	 * Read during class initialization, so a missing key here makes loading this class fail.
	 */
	private static final String TOOLTIP = getString("python.tooltip");
	private static final String HELPSET = getString("python.helpset");

	private static NodeConfigurationEditor EDITOR;

	/**
	 * @see it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager#getHelpSet()
	 */
	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	/**
	 * @see it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager#getNodeConfigurationEditor()
	 */
	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// The editor is created on the first request and then reused by every instance, because
		// the field is static.
		if (EDITOR == null) {
			EDITOR = new PythonGNodeEditor();
		}
		return EDITOR;
	}

	/**
	 * @see it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager#getNodeClass()
	 */
	@Override
	public Class<PythonNode> getNodeClass() {
		return PythonNode.class;
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		// Returns true for any OS family.
		return true;
	}

	@Override
	public IntegrationUtils getPreferences() {
		// Returns the same static instance as getNodePreferences.
		return preferences;
	}

	// get shared preferences for the integration
	/**
	 * 
	 * @return returns the {@link PythonUtils}
	 */
	public static PythonUtils getNodePreferences() {
		return preferences;
	}

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {

		return NodeLibrary.GROUP_SCRIPTS;
	}

	public String getLicenseKey() {

		return LICENSE_KEY;
	}

	public boolean addToToolBar() {

		return true;
	}

	public Icon getToolBarNormalIcon() {

		return PythonNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {

		return PythonNode.ICON16;
	}

	public boolean supportsGrid() {

		return true;
	}

	public Color getGridColor() {

		return new Color(127, 170, 255);
	}

	@Override
	public Class<PythonIntegration> getIntegrationClass() {

		return PythonIntegration.class;
	}

	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
		// Builds a new PythonUtils for the given remote OS and word size on each call, separate
		// from the shared local preferences.
		return new PythonUtils(os, x64);
	}

	private void fixIntermediateV4LineTermination(XMLElement nodeXML) {
		// if we have an intermediary v4 node
		// we need to convert the LineTermination attribute to the enum
		// values
		String terminationString = nodeXML
				.getStringAttribute("termination");
		// If the attribute is absent, the node is left unchanged.
		if (terminationString != null) {
			try {
				// Example: "0" becomes DOS, "1" becomes UNIX, and "-1" or "7" become
				// PLATFORM_DEPENDENT. A value that is already an enum name fails to parse and is
				// left as it is.
				int terminationCode = Integer.parseInt(terminationString);
				switch (terminationCode) {
				case V3_TERMINATIONDOS_MODE:
					nodeXML.setEnumAttribute("termination",
							LineSeparator.DOS);
					break;
				case V3_TERMINATIONUNIX_MODE:
					nodeXML.setEnumAttribute("termination",
							LineSeparator.UNIX);
					break;
				default: // handle this like v3.x_TERMINATION_PLATFORM_MODE
					nodeXML.setEnumAttribute("termination",
							LineSeparator.PLATFORM_DEPENDENT);
				}
			}
			catch (NumberFormatException parseError) {
				// in this case the nodeXML is already properly
				// converted,
				// we must not modify it
			}
		}
	}

	/**
	 * Mutates the XML in place, so it must run before PythonNode reads nodeXML.
	 */
	private void convertScriptNodes(XMLElement nodeXML) {
		// rename the scriptnode to pythonnode
		nodeXML.setStringAttribute("type", PythonNode.class.getName());
		// remove the language attribute
		nodeXML.removeAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR);
		// change the termination mode
		int termination = nodeXML
				.getIntAttribute(V3_SCRIPTNODE_TERMINATION_ATTR,
						V3_TERMINATION_PLATFORM_MODE);
		switch (termination) {
		case V3_TERMINATION_PLATFORM_MODE:
			nodeXML.setEnumAttribute(
					V3_SCRIPTNODE_TERMINATION_ATTR,
					LineSeparator
							.getLineSeparator(System.getProperty("line.separator")));
			break;
		case V3_TERMINATIONDOS_MODE:
			nodeXML.setEnumAttribute(
					V3_SCRIPTNODE_TERMINATION_ATTR,
					LineSeparator.DOS);
			break;
		case V3_TERMINATIONUNIX_MODE:
			nodeXML.setEnumAttribute(
					V3_SCRIPTNODE_TERMINATION_ATTR,
					LineSeparator.UNIX);
			break;
		default:
			// For an unknown code, only a warning is logged and the termination attribute keeps
			// its numeric value.
			Logger logger = Logger.getLogger(getClass().getPackage().getName());
			logger.warning("Unrecognized termination: " + termination);
		}
		// set the default variables
		nodeXML.setStringAttribute("cwd", V3_PYTHONJOB_CWD_VAR);
		// These overwrite any existing values for these attributes.
		nodeXML.setStringAttribute("idvar",
				V3_PYTHONJOB_ID_VAR);
		nodeXML.setStringAttribute("uservar",
				V3_PYTHONJOB_USER_VAR);
		nodeXML.setStringAttribute("prjvar",
				V3_PYTHONJOB_PRJ_VAR);
		nodeXML.setStringAttribute("exitvar",
				V3_PYTHONJOB_EXIT_VAR);
	}

	private boolean isVersion3PythonNode(XMLElement nodeXML) {
		boolean v3 = false;
		String className = nodeXML
				.getStringAttribute("type");
		if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
			try {
				// A missing language attribute defaults to 0, which does not match, so the result
				// is false. A non-numeric value is caught below and also gives false.
				v3 = (V3_SCRIPTNODE_LANGUAGE_PYTHON == nodeXML
						.getIntAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR, 0));
			}
			catch (XMLParseException noLanguageAttribute) {
				// the language attribute is not a valid number,
				// we are not a v3 Python ScriptNode
			}
		}
		return v3;
	}

	@Override
	public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
		// The parent check runs first; the 3.x check is reached only when the parent rejects the
		// node.
		return super.canReadNode(geometryXML, nodeXML)
				|| isVersion3PythonNode(nodeXML);
	}

	@Override
	public Node readNode(XMLGeometry xmlGeometry,
			WorkflowGeometry workflowGeometry, XMLElement nodeXML)
			throws Exception {

		String className = nodeXML
				.getStringAttribute("type");
		// Only true 3.x ScriptNodes take the full conversion. Nodes already typed as PythonNode
		// only get their termination normalized.
		if (className.equals(V3_SCRIPTNODE_CLASSNAME)) {
			// special treatment for 3.x v3.x ScriptNodes
			convertScriptNodes(nodeXML);
		}
		else {
			// could be an intermediary v4 node
			fixIntermediateV4LineTermination(nodeXML);
		}
		// special treatment for variables for both 3.x and 4.x
		for (XMLElement childXML : nodeXML.getChildren()) {
			// Each variable child is removed, and a port mapping is added in its place only if its
			// varid names a node present in the geometry. Otherwise the variable is dropped.
			if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
				// we found an input port
				Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);

				if (xmlGeometry.contains(nodeId)) {
					String name = childXML.getStringAttribute(V3_NAME_ATTR);
					XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					// Input variables get connector 1 and output variables connector 3; the rest
					// of the mapping is built the same way.
					portMapping.setIntAttribute("connector", 1);
					portMapping.setIntAttribute("nodeid", nodeId);
					Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					// The port takes its data class from the geometry node the variable refers to,
					// and its name from varname.
					Port port = new NamePort(dataClass, name);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}

			}
			else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
				// we found an output port
				Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);

				if (xmlGeometry.contains(nodeId)) {
					String name = childXML.getStringAttribute(V3_NAME_ATTR);
					XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					portMapping.setIntAttribute("connector", 3);
					portMapping.setIntAttribute("nodeid", nodeId);
					Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					Port port = new NamePort(dataClass, name);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			}
		}

		// The node is built from the rewritten XML, so it only ever sees the converted attributes
		// and port mappings.
		return new PythonNode(workflowGeometry, nodeXML);
	}

	/**
	 * @see it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager#getIntegrationHelper(it.velrotix.grid.GridApplicationNode)
	 */
	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
			GridApplicationNode applicationNode) {
		// The cast requires applicationNode to be a PythonNode; any other type throws
		// ClassCastException.
		return new PythonIntegrationHelper((PythonNode) applicationNode);
	}

}
