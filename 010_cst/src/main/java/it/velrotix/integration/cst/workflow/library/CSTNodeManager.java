/*
 * Registers the CST node type with the workflow node library by supplying its editor, icons, help
 * set, license key and group. It also builds nodes from XML, grid helpers, per-OS preferences and
 * introspectors. Texts, file-filter labels and icon paths come from one resource bundle loaded
 * when the class initializes, and later static fields read it in declaration order. Only the
 * Windows OS family counts as valid.
 */
package it.velrotix.integration.cst.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.cst.CSTUtils;
import it.velrotix.integration.cst.job.CSTIntegrationHelper;
import it.velrotix.integration.cst.remote.CSTIntegration;
import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.gui.swing.CSTGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CSTNodeManager extends JobAgentIntegrationNodeManager
{
	private static final ClassLoader CLASS_LOADER = CSTNodeManager.class.getClassLoader();

	/**
	 * Must stay declared before TOOLTIP, HELPSET and the FileFormat constants, because they call
	 * getString during static initialization and a later RESOURCES would still be null then.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("it.velrotix.integration.cst.resources.cst");

	private static final String LICENSE_KEY = "cst";

	private static final String TOOLTIP = getString("cst.tooltip");
	private static final String HELPSET = getString("cst.helpset");

	/**
	 * Each label is read from the bundle at class load, so a missing filter key fails class
	 * initialization.
	 */
	public static final FileFormat CST_STUDIO_FORMAT = new FileFormat(getString("cst.file.filter.cst"), "cst", null,
			false);
	public static final FileFormat CST_MOD_FORMAT = new FileFormat(getString("cst.file.filter.mod"), "mod", null, false);
	public static final FileFormat CST_EMS_FORMAT = new FileFormat(getString("cst.file.filter.ems"), "ems", null, false);
	public static final FileFormat CST_PSF_FORMAT = new FileFormat(getString("cst.file.filter.psf"), "psf", null, false);
	public static final FileFormat CST_DESIGN_FORMAT = new FileFormat(getString("cst.file.filter.des"), "des", null,
			false);

	/**
	 * Shared by every CSTNodeManager instance and created on first request by
	 * getNodeConfigurationEditor.
	 */
	private static NodeConfigurationEditor EDITOR;

	/**
	 * Optional keys under "cst.attribute." return null when absent, so callers must handle null
	 * for them; any other missing key rethrows MissingResourceException.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCES.getString(key);
		}
		catch (MissingResourceException e)
		{
			if (key.startsWith("cst.attribute."))
			{
				return null;
			}
			throw e;
		}
	}

	/**
	 * The bundle value is a class-path resource path, resolved through this class's loader; the
	 * key itself is not a path.
	 */
	public static ImageIcon getIcon(String key)
	{
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException
	{
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor()
	{
		if (EDITOR == null)
		{
			EDITOR = new CSTGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public Class<CSTNode> getNodeClass()
	{
		return CSTNode.class;
	}

	@Override
	public String getDescriptorName()
	{
		return TOOLTIP;
	}

	@Override
	public String getGroupID()
	{
		return NodeLibrary.GROUP_CAE;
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
		return CSTNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon()
	{
		return CSTNode.ICON16;
	}

	@Override
	public IntegrationUtils getPreferences()
	{
		// Returns the shared CSTUtils only when the current OS passes isOSValid, that is on
		// Windows; elsewhere callers receive null.
		return isCurrentOSValid() ? CSTUtils.getInstace() : null;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os)
	{
		return os.equals(OSUtils.OSFamily.WIN);
	}

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws Exception
	{
		return new CSTNode(workflowGeometry, nodeElement);
	}

	public Class<CSTIntegration> getIntegrationClass()
	{
		return CSTIntegration.class;
	}

	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode)
	{
		// The node must be a CSTNode; any other GridApplicationNode fails the cast with
		// ClassCastException.
		return new CSTIntegrationHelper((CSTNode) applicationNode);
	}

	public boolean supportsGrid()
	{
		return true;
	}

	public Color getGridColor()
	{
		return new Color(255, 60, 60);
	}

	@Override
	public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64)
	{
		// Unlike getPreferences, builds a fresh CSTUtils for the requested OS and architecture and
		// applies no OS check.
		return new CSTUtils(os, x64);
	}

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception
	{
		CSTNode cstNode = (CSTNode) node;
		return new Introspector<CSTNode>(cstNode)
		{
			@Override
			public String computeSignature()
			{
				// Example: "a_b_c_d" becomes "a_b" once the last two parts are cut off. With fewer
				// than two "_", lastIndexOf gives -1 and substring throws
				// StringIndexOutOfBoundsException.
				String fs = super.computeSignature();
				// drop the last two "_"-separated parts of the signature
				return fs.substring(0, fs.substring(0, fs.lastIndexOf("_")).lastIndexOf("_"));
			}
		};
	}

}
