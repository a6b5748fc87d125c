/*
 * Registers the subprocess node type with the workflow node library. It names the node, job,
 * integration and introspector classes, toolbar icons, tooltip, help set and license key. It also
 * serves bundle strings and icons to the other subprocess classes. Bundle values and a shared
 * preferences object load once at class initialization.
 */
package it.velrotix.integration.subprocess.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.subprocess.SubprocessUtils;
import it.velrotix.integration.subprocess.job.SubprocessIntegration;
import it.velrotix.integration.subprocess.job.SubprocessIntegrationHelper;
import it.velrotix.integration.subprocess.job.SubprocessJob;
import it.velrotix.integration.subprocess.workflow.SubprocessIntrospector;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.gui.swing.SubprocessGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SubprocessNodeManager extends JobAgentIntegrationNodeManager
{
	private static final ClassLoader CLASS_LOADER = SubprocessNodeManager.class.getClassLoader();
	/**
	 * Must stay above TOOLTIP and HELPSET: static fields initialize in textual order, and their
	 * getString calls read this bundle, which would still be null if declared later.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.subprocess.resources.subprocess");
	private static final String TOOLTIP = getString("subprocess.tooltip");
	private static final String HELPSET = getString("subprocess.helpset");
	/**
	 * Not final because getNodeConfigurationEditor creates it on first request; every later call
	 * returns that same editor.
	 */
	private static SubprocessGNodeEditor EDITOR;
	private static final String LICENSE_KEY = "subproc";
	private static final SubprocessUtils preferences = new SubprocessUtils();

	public static String getString(String key)
	{
		return RESOURCES.getString(key);
	}

	/**
	 * Two lookups: the bundle maps the key to a resource path, which this class's loader resolves;
	 * a key absent from the bundle throws MissingResourceException.
	 */
	public static ImageIcon getIcon(String key)
	{
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	public boolean supportsGrid()
	{
		return true;
	}

	public String getLicenseKey()
	{
		return LICENSE_KEY;
	}

	public Icon getToolBarNormalIcon()
	{
		return SubprocessNode.ICON24;
	}

	public Icon getToolBarSmallIcon()
	{
		return SubprocessNode.ICON16;
	}

	public Class<SubprocessNode> getNodeClass()
	{
		return SubprocessNode.class;
	}

	public Class<? extends SubprocessIntegration> getIntegrationClass()
	{
		return SubprocessIntegration.class;
	}
	
	/**
	 * Assumes the node is a SubprocessNode; any other GridApplicationNode throws
	 * ClassCastException.
	 */
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
			GridApplicationNode applicationNode)
	{
		return new SubprocessIntegrationHelper((SubprocessNode) applicationNode);
	}

	public Class<SubprocessJob> getJobClass()
	{
		return SubprocessJob.class;
	}

	public boolean addToToolBar()
	{
		return true;
	}

	public String getDescriptorName()
	{
		return TOOLTIP;
	}

	public String getGroupID()
	{
		return NodeLibrary.GROUP_LOGIC;
	}

	public NodeConfigurationEditor getNodeConfigurationEditor()
	{
		if (EDITOR == null)
			EDITOR = new SubprocessGNodeEditor();
		return EDITOR;
	}

	/**
	 * Locates the bundle-named help set on this class's loader and builds a new HelpSet on each
	 * call.
	 */
	public HelpSet getHelpSet() throws HelpSetException
	{
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	/**
	 * Returns the same shared object as getPreferences, reachable without an instance.
	 */
	public static SubprocessUtils getNodePreferences()
	{
		return preferences;
	}

	@Override
	public IntegrationUtils getPreferences()
	{
		return preferences;
	}

	public boolean isOSValid(OSUtils.OSFamily os)
	{
	    return true;
	}

	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception
	{
		SubprocessNode sNode = (SubprocessNode) node;
		return new SubprocessIntrospector(sNode);
	}

}
