package it.velrotix.frontier.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: PlugInLibrary, the plug-ins of one kind that the host has installed: a provider (one instance)
 * of each plug-in class, and new instances made by class name.
 */
public class PlugInLibrary<P>
{
	private final Class<P> type;
	private final Map<String, P> providers = new LinkedHashMap<String, P>();

	public PlugInLibrary(Class<P> type)
	{
		this.type = type;
	}

	/** Installs the plug-in class (found through the loader) with a provider of it. */
	void add(String className, ClassLoader loader) throws ReflectiveOperationException
	{
		providers.put(className, type.cast(Class.forName(className, true, loader).getConstructor().newInstance()));
	}

	/** @return the provider of the installed plug-in class, or null when none is installed */
	public P getPlugInProviderByClassName(String className)
	{
		return providers.get(className);
	}

	/** @return the providers of the installed plug-ins, a copy */
	public java.util.List<P> getPlugInProviders()
	{
		return new java.util.ArrayList<P>(providers.values());
	}

	/** Uninstalls the plug-in of that provider. */
	public void removePlugInProvider(P provider)
	{
		providers.values().remove(provider);
	}

	/** @return a new instance of the installed plug-in class */
	/** @return a new plug-in of the class a PLUG_IN element names ("class"), set up from that element when the plug-in reads one */
	public P newInstance(nanoxml.XMLElement plugInXML) throws Exception
	{
		P plugIn = newInstance(plugInXML.getStringAttribute("class"));
		if (plugIn instanceof it.velrotix.frontier.schedulers.SchedulerPlugIn)
		{
			((it.velrotix.frontier.schedulers.SchedulerPlugIn) plugIn).fromXMLElement(plugInXML);
		}
		return plugIn;
	}

	public P newInstance(String className) throws Exception
	{
		P provider = providers.get(className);
		if (provider == null)
		{
			throw new ClassNotFoundException(className);
		}
		return type.cast(provider.getClass().getConstructor().newInstance());
	}
}
