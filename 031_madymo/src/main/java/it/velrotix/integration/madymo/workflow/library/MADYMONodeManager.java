/*
 * Registers the MADYMO node type with the workflow node library by supplying its node and job
 * classes, editor, preferences, help set, toolbar icons, group and license key. Text and icon
 * paths come from one resource bundle, loaded through this class's class loader when the class
 * initializes. When a saved node is read, readNode first rewrites its XML in place: it turns a
 * "url" attribute into an "inputdeck" path, drops introspection children, and replaces input and
 * output children with port mappings. Only then does it build the node from the rewritten XML.
 */
package it.velrotix.integration.madymo.workflow.library;

import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.job.MADYMOJob;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.gui.swing.MADYMOGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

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

/**
 * Node library manager of the MADYMO node.
 */
public class MADYMONodeManager extends IntegrationNodeManager {

	/**
	 * The same loader resolves both icon resource paths and the help set, so those resources must
	 * be reachable from this class's loader.
	 */
	final private static ClassLoader CLASS_LOADER = MADYMONodeManager.class.getClassLoader();
	final private static ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.madymo.resources.madymo");

	/**
	 * Both values are read during class initialization, and getString rethrows for a missing key
	 * outside the "madymo.tree." prefix. So a bundle without these keys makes the class fail to
	 * load.
	 */
	final private static String HELPSET = getString("madymo.helpset");
	final private static String TOOLTIP = getString("madymo.tooltip");
	/**
	 * Shared by all instances and created on first request by getNodeConfigurationEditor.
	 */
	private static NodeConfigurationEditor EDITOR;
	private static final String LICENSE_KEY = "madymo";

	public static String getString(String key) {
		try {
			return RESOURCES.getString(key);
		} catch (MissingResourceException e) {
			// Only keys under the "madymo.tree." prefix count as optional and yield null. Any
			// other missing key propagates the exception.
			if (key.startsWith("madymo.tree.")) { // Optional, just ignore it
				return null;
			}
			throw e;
		}
	}

	/**
	 * Returns null only when the key lookup throws; otherwise the bundle value is treated as a
	 * class-path resource name.
	 */
	public static ImageIcon getIcon(String key) {
		try {
			return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
		} catch (MissingResourceException e) {
			return null;
		}
	}


	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// The first call creates the editor, and every later call returns that same instance.
		if (EDITOR == null) {
			EDITOR = new MADYMOGNodeEditor();
		}
		return EDITOR;
	}


	@Override
	public IntegrationUtils getPreferences() {
		return MADYMOUtils.getInstance();
	}


	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// findHelpSet turns the help set name from the bundle into a URL through the class loader,
		// and the HelpSet is then built from that URL.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}


	@Override
	public Class<MADYMONode> getNodeClass() {
		return MADYMONode.class;
	}


	@Override
	public Class<MADYMOJob> getJobClass() {
		return MADYMOJob.class;
	}


	@Override
	public String getLicenseKey() {
		return "madymo";
	}


	@Override
	public String getDescriptorName() {
		return TOOLTIP;
	}


	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_CAE;
	}


	@Override
	public boolean addToToolBar() {
		return true;
	}


	@Override
	public Icon getToolBarNormalIcon() {
		return MADYMONode.ICON24;
	}


	@Override
	public Icon getToolBarSmallIcon() {
		return MADYMONode.ICON16;
	}


	/**
	 * Tag names below are matched case-insensitively in readNode. The attribute names are the ones
	 * read from each input or output child.
	 */
	private static final String V3_INPUT_TAG = "input";
	private static final String V3_OUTPUT_TAG = "output";
	private static final String V3_INTRO_TAG = "introspection";

	private static final String V3_VAR_ATTR = "varid";
	private static final String V3_PARAM_NAME_ATTR = "parametername";
	private static final String V3_FULL_NAME_ATTR = "fullname";
	private static final String V3_XPATH_ATTR = "xpath";
	private static final String V3_TYPE_ATTR = "type";

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
		// Workflow v3: convert the "url" attribute into the "inputdeck" path
		if (nodeXML.getStringAttribute("url") != null) {
			try {
				// For example, "file:/data/my%20deck.key" gives the file part
				// "/data/my%20deck.key", which decodes to "/data/my deck.key". If the URL is
				// malformed, a warning is logged and the "url" attribute is left in place.
				URL url = new URL(nodeXML.getStringAttribute("url"));
				nodeXML.setStringAttribute("inputdeck", URLDecoder.decode(url.getFile(), "UTF-8"));
				nodeXML.removeAttribute("url");
			} catch (MalformedURLException ex) {
				Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert url", ex);
			}
		}

		// Workflow v3: drop "introspection" elements, convert "input" and "output" elements into port mappings
		for (XMLElement childXML : nodeXML.getChildren()) {
			if (V3_INTRO_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
			} else if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
				// A missing varid falls back to 0. A mapping is added only when xmlGeometry knows
				// that id; otherwise the child is simply removed.
				Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
				if (xmlGeometry.contains(nodeId)) {
					String paramName = childXML.getStringAttribute(V3_PARAM_NAME_ATTR);
					String fullName = childXML.getStringAttribute(V3_FULL_NAME_ATTR);
					String paramType = childXML.getStringAttribute(V3_TYPE_ATTR);
					String xPath = childXML.getStringAttribute(V3_XPATH_ATTR);
					XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					// Connector 1 marks an input mapping. The output branch differs only in using
					// connector 3.
					portMapping.setIntAttribute("connector", 1);
					portMapping.setIntAttribute("nodeid", nodeId);
					Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					// The port carries the data class of the referenced node plus the four
					// attributes, and is stored as the mapping's only child.
					Port port = new MADYMOPort(dataClass, paramName, fullName, paramType, xPath);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			} else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
				nodeXML.removeChild(childXML);
				Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
				if (xmlGeometry.contains(nodeId)) {
					String paramName = childXML.getStringAttribute(V3_PARAM_NAME_ATTR);
					String fullName = childXML.getStringAttribute(V3_FULL_NAME_ATTR);
					String paramType = childXML.getStringAttribute(V3_TYPE_ATTR);
					String xPath = childXML.getStringAttribute(V3_XPATH_ATTR);
					XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					portMapping.setIntAttribute("connector", 3);
					portMapping.setIntAttribute("nodeid", nodeId);
					Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					Port port = new MADYMOPort(dataClass, paramName, fullName, paramType, xPath);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			}
		}

		// The node is built from the rewritten XML, so it sees "inputdeck" and PORT_MAPPING
		// children rather than the replaced ones.
		return new MADYMONode(workflowGeometry, nodeXML);
	}


	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// MADYMO nodes are accepted on every OS family.
		return true;
	}

}
