package it.velrotix.frontier.doe;

import it.velrotix.frontier.plugins.DefaultPlugIn;

/**
 * Host stand-in: DOEPlugIn, a plug-in of the host's DOE library: it fills its database with new designs of the
 * database's input variables when it runs.
 */
public abstract class DOEPlugIn extends DefaultPlugIn
{
	/** Sets the plug-in's arguments to their defaults. */
	public void fpi_setPlugInArgs()
	{
		getArgFields().clear();
		addDefaultArgs();
	}

	/** Adds the plug-in's arguments with their default values. */
	protected abstract void addDefaultArgs();

	/** @return the short name of the plug-in: the capitals of its class name */
	public String fpi_getPlugInAcronym()
	{
		return getClass().getSimpleName().replaceAll("[^A-Z]", "");
	}
}
