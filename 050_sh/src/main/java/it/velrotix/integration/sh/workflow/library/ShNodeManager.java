package it.velrotix.integration.sh.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.sh.ShUtils;
import it.velrotix.integration.sh.job.ShIntegration;
import it.velrotix.integration.sh.job.ShIntegrationHelper;
import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.gui.swing.ShGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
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
 * Node manager for ShNode integrations
 */
public class ShNodeManager extends JobAgentIntegrationNodeManager
{
	/** V3 compatibility: class name of ScriptNodes */
	private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
	/** V3 compatibility: attribute defining script language */
	private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
	/** V3 compatibility: attribute defining line termination of a ScriptNode */
	private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";
	/** V3 compatibility: script language@see {@link ScriptNode} */
	private static final int V3_SCRIPTNODE_LANGUAGE_SHELL = 0;

	/**  V3 compatibility: termination */
	private static final int V3_TERMINATION_PLATFORM_MODE = -1;
	/** V3 compatibility: termination DOS mode@see {@link ScriptNode} */
	private static final int V3_TERMINATIONDOS_MODE = 0;
	/** V3 compatibility: termination UNIX mode@see {@link ScriptNode} */
	private static final int V3_TERMINATIONUNIX_MODE = 1;

	/** attribute for identification variable */
	public static final String ID_VAR_ATTR = "idvar";
	/** attribute for user variable */
	public static final String USER_VAR_ATTR = "uservar";
	/** attribute for project variable */
	public static final String PRJ_VAR_ATTR = "prjvar";
	/** attribute for output file name */
	public static final String OUT_FILE_NAME_ATTR = "outfilename";

	/** V3 compatibility: identification variable used in Velrotix job scripts */
	private static final String V3_SCRIPTJOB_ID_VAR = "DESIGN_ID";
	/** V3 compatibility: user variable used in Velrotix job scripts */
	private static final String V3_SCRIPTJOB_USER_VAR = "VELROTIX_USER";
	/** V3 compatibility: project variable used in Velrotix job scripts */
	private static final String V3_SCRIPTJOB_PRJ_VAR = "PROJECT_NAME";
	/** V3 compatibility: XML tag identifying an input variable in Velrotix job scripts */
	private static final String V3_INPUT_TAG = "INPUTVAR";
	/** V3 compatibility: XML tag identifying an output variable in Velrotix job scripts */
	private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
	/** V3 compatibility: XML attribute identifying variable name in Velrotix job scripts */
	private static final String V3_NAME_ATTR = "varname";
	/** V3 compatibility: XML attribute identifying variable ID in Velrotix job scripts */
	private static final String V3_VAR_ATTR = "varid";

	private static final ClassLoader CLASS_LOADER = ShNodeManager.class.getClassLoader();

	/**
	 * This must stay above TOOLTIP and HELPSET, because static fields are initialised in textual
	 * order and those two read this bundle.
	 */
	private static final ResourceBundle RESOURCES =
		ResourceBundle.getBundle("it.velrotix.integration.sh.resources.sh");

	private static final String LICENSE_KEY = "sh";

	/**
	 * A missing key throws MissingResourceException here, which makes loading this class fail.
	 */
	private static final String TOOLTIP = getString("sh.tooltip");

	private static final String HELPSET = getString("sh.helpset");

	private static final ShUtils PREFERENCES = new ShUtils();

	private static NodeConfigurationEditor editor;

	public static String getString(String key)
	{
		return RESOURCES.getString(key);
	}

	public static ImageIcon getIcon(String key)
	{
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor()
	{
		// A single editor instance is created on first use and shared by all managers.
		if (editor == null)
		{
			editor = new ShGNodeEditor();
		}

		return editor;
	}

	@Override
	public Class<ShNode> getNodeClass()
	{
		return ShNode.class;
	}

	@Override
	public String getDescriptorName()
	{
		return TOOLTIP;
	}

	@Override
	public String getGroupID()
	{
		return NodeLibrary.GROUP_SCRIPTS;
	}

	@Override
	public String getLicenseKey()
	{
		return LICENSE_KEY;
	}

	@Override
	public boolean addToToolBar()
	{
		return true;
	}

	@Override
	public Icon getToolBarNormalIcon()
	{
		return ShNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon()
	{
		return ShNode.ICON16;
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException
	{
		// The help set is looked up through this class's loader, so it must be on the same
		// classpath as the plugin.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	/**
	 * Converts a numeric line termination of an intermediate v4 node into a {@link LineSeparator} value
	 * @param nodeXML XML element of a shell or script node
	 */
	private void fixIntermediateV4LineTermination(final XMLElement nodeXML)
	{
		final String terminationString = nodeXML.getStringAttribute(V3_SCRIPTNODE_TERMINATION_ATTR);
		if (terminationString != null)
		{
			try
			{
				// Only a numeric value is rewritten: 0 gives DOS, 1 gives UNIX, and any other
				// integer, including -1, gives PLATFORM_DEPENDENT.
				final int terminationCode = Integer.parseInt(terminationString);
				switch (terminationCode)
				{
					case V3_TERMINATIONDOS_MODE:
						nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.DOS);
						break;

					case V3_TERMINATIONUNIX_MODE:
						nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.UNIX);
						break;

					default:
						nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.PLATFORM_DEPENDENT);
						break;
				}
			}
			catch (final NumberFormatException ex)
			{
				//no compatibility mode
			}
		}
	}
		/**
		 * modifies an XMLElement of {@link ScriptNode} into one compatible with the
		 * current implementation
		 * @param nodeXML XML representation of a {@link ScriptNode} to be read
		 */
		private void convertVersion3ShNodes(final XMLElement nodeXML)
		{
			nodeXML.setStringAttribute("type", ShNode.class.getName());

			//no language res but termination
			nodeXML.removeAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR);

			// The output file is named after the node, so a node named "Sh1" writes "Sh1.env".
			nodeXML.setStringAttribute(OUT_FILE_NAME_ATTR, Node.getNodeNameFromXML(nodeXML) + ".env");

			// A missing termination counts as platform mode.
			final int termination = nodeXML.getIntAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, V3_TERMINATION_PLATFORM_MODE);
			switch (termination)
			{
				// Platform mode is resolved from this JVM's line separator at load time, not
				// stored as PLATFORM_DEPENDENT.
				case V3_TERMINATION_PLATFORM_MODE:
					nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR,
						LineSeparator.getLineSeparator(System.getProperty("line.separator")));
					break;
				case V3_TERMINATIONDOS_MODE:
					nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.DOS);
					break;
				case V3_TERMINATIONUNIX_MODE:
					nodeXML.setEnumAttribute(V3_SCRIPTNODE_TERMINATION_ATTR, LineSeparator.UNIX);
					break;
				// An unknown code is only logged, and the attribute keeps its raw numeric value.
				default:
					Logger.getLogger(getClass().getPackage().getName()).warning("Unrecognized termination: " + termination);
					break;
			}

			// Converted nodes keep the variable names V3 job scripts expect.
			nodeXML.setStringAttribute(ID_VAR_ATTR, V3_SCRIPTJOB_ID_VAR);
			nodeXML.setStringAttribute(USER_VAR_ATTR, V3_SCRIPTJOB_USER_VAR);
			nodeXML.setStringAttribute(PRJ_VAR_ATTR, V3_SCRIPTJOB_PRJ_VAR);
		}

	/**
	 * Checks if a node is a shell {@link ScriptNode} usable on this (non-Windows) system
	 * @param nodeXML XML representation of the node
	 * @return true if it is a shell {@link ScriptNode} and the system is not Windows
	 */
	private boolean isVersion3ShNode(final XMLElement nodeXML)
	{
		boolean returnValue = false;
		final String className = nodeXML.getStringAttribute("type");
		if (className.equals(V3_SCRIPTNODE_CLASSNAME))
		{
			try
			{
				// A missing language attribute counts as shell.
				returnValue = V3_SCRIPTNODE_LANGUAGE_SHELL == nodeXML.getIntAttribute(V3_SCRIPTNODE_LANGUAGE_ATTR, V3_SCRIPTNODE_LANGUAGE_SHELL);
				// Shell script nodes are accepted only on non-Windows systems. A malformed
				// language value leaves the result false.
				returnValue = returnValue && (!ShellEnvironment.isWindowsSystem());
			}
			catch (final XMLParseException ex)
			{

			}
		}
		return returnValue;
	}

	@Override
	public boolean canReadNode (final XMLElement geometryXML, final XMLElement nodeXML)
	{
		// Besides what the base manager accepts, this also claims V3 shell script nodes so that
		// readNode can convert them.
		return super.canReadNode(geometryXML, nodeXML) || isVersion3ShNode(nodeXML);
	}

	@Override
	public Node readNode (final XMLGeometry xmlGeometry,
		final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception
	{
		// The type is read before any rewriting, because a V3 node has its type replaced with the
		// ShNode class name during conversion.
		final String className = nodeXML.getStringAttribute("type");
		// V3 script nodes get a full conversion; other nodes only have a numeric termination
		// turned into a LineSeparator name.
		if (className.equals(V3_SCRIPTNODE_CLASSNAME))
			convertVersion3ShNodes(nodeXML);
		else
			fixIntermediateV4LineTermination(nodeXML);

		//converts V3 input/output variable tags into port mappings
		for (final XMLElement childXML : nodeXML.getChildren())
			if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName()))
			{
				nodeXML.removeChild(childXML);
				// A missing varid becomes 0. The tag has already been removed, so an id absent
				// from the geometry drops the variable without a mapping.
				final Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
				if (xmlGeometry.contains(nodeId))
				{
					final String name = childXML.getStringAttribute(V3_NAME_ATTR);
					final XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					// Connector 1 marks an input mapping and connector 3 an output mapping; the
					// two branches differ only here.
					portMapping.setIntAttribute("connector", 1);
					portMapping.setIntAttribute("nodeid", nodeId);
					final Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					final Port port = new NamePort(dataClass, name);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			}
			else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName()))
			{
				nodeXML.removeChild(childXML);
				final Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
				if (xmlGeometry.contains(nodeId))
				{
					final String name = childXML.getStringAttribute(V3_NAME_ATTR);
					final XMLElement portMapping = new XMLElement();
					portMapping.setName("PORT_MAPPING");
					portMapping.setIntAttribute("connector", 3);
					portMapping.setIntAttribute("nodeid", nodeId);
					final Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
					final Port port = new NamePort(dataClass, name);
					portMapping.addChild(port.toXMLElement());
					nodeXML.addChild(portMapping);
				}
			}

		return new ShNode(workflowGeometry, nodeXML);
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		//Win systems NOT managed yet.
		return os.equals(OSUtils.OSFamily.UNIX) || os.equals(OSUtils.OSFamily.MAC);
	}

	public static ShUtils getNodePreferences()
	{
		return PREFERENCES;
	}

	@Override
	public IntegrationUtils getPreferences()
	{
		// Returns null when the current OS is not valid, so callers must handle a missing
		// preferences object.
		return isCurrentOSValid() ? PREFERENCES : null;
	}

	@Override
	public boolean supportsGrid()
	{
		return true;
	}

	public Color getGridColor()
	{
		return new Color(134, 46, 106);
	}

	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64)
	{
		// Each call builds new preferences for the remote OS and architecture. For an invalid OS
		// it returns null, like getPreferences.
		if(isOSValid(os))
			return new ShUtils(os, x64);
		else 
			return null;
	}

	@Override
	public Class<ShIntegration> getIntegrationClass()
	{
		return ShIntegration.class;
	}

	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode)
	{
		// The cast assumes the grid node given here is always a ShNode.
		return new ShIntegrationHelper((ShNode)applicationNode);
	}
}
