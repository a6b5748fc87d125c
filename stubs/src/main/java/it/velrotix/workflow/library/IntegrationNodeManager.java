package it.velrotix.workflow.library;

import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.workflow.ApplicationNode;

import java.awt.Color;

/** Host stand-in: IntegrationNodeManager, the manager of an integration node: its OS support, preferences, grid use and introspection. */
public abstract class IntegrationNodeManager extends NodeManager
{
	/** @return whether the node runs on that OS; by default on all */
	public boolean isOSValid(OSUtils.OSFamily os)
	{
		return true;
	}

	public boolean isCurrentOSValid()
	{
		return isOSValid(OSUtils.getCurrentOS());
	}

	/** @return the node's preferences on this machine; none by default */
	public AbstractIntegrationUtils getPreferences()
	{
		return null;
	}

	/** @return the node's preferences for a remote machine of that OS; none by default */
	public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64)
	{
		return null;
	}

	/** @return the class of the engine job (an AbstractJob) that runs the node; none by default */
	public Class<?> getJobClass()
	{
		return null;
	}

	/** @return the colour grid runs of the node are shown in; none by default */
	public Color getGridColor()
	{
		return null;
	}

	public boolean supportsGrid()
	{
		return false;
	}

	/** @return whether the manager reads the node element's version of its node; the stand-in knows one version, read by all */
	protected boolean supportSpecification(nanoxml.XMLElement nodeXML)
	{
		return true;
	}

	/** @return the introspector of the node's model; none by default */
	public IntrospectorInterface getIntrospector(ApplicationNode applicationNode) throws Exception
	{
		return null;
	}
}
