package it.velrotix.frontier.plugins;

import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.rsm.RSMPlugIn;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Host stand-in: PlugInLibraries, the host's libraries of installed plug-ins. A library of a kind lists its
 * plug-in classes in the bundle it.velrotix.frontier.plugins.&lt;kind&gt; (key "plugins", class names separated
 * by commas), loaded through the thread's context class loader; a missing bundle throws MissingResourceException.
 */
public final class PlugInLibraries
{
	/** The RSM plug-ins. */
	public static PlugInLibrary<RSMPlugIn> rsmLibrary = loadRSMLibrary();

	private PlugInLibraries()
	{
	}

	/** @return the RSM plug-ins, loaded anew */
	public static PlugInLibrary<RSMPlugIn> loadRSMLibrary()
	{
		rsmLibrary = load(RSMPlugIn.class, "rsm");
		return rsmLibrary;
	}

	/** @return the DOE plug-ins, loaded anew */
	public static PlugInLibrary<DOEPlugIn> loadDOELibrary()
	{
		return load(DOEPlugIn.class, "doe");
	}

	public static PlugInLibrary<it.velrotix.frontier.schedulers.SchedulerPlugIn> loadSchedulerLibrary()
	{
		return load(it.velrotix.frontier.schedulers.SchedulerPlugIn.class, "scheduler");
	}

	public static PlugInLibrary<it.velrotix.frontier.mva.som.SOMPlugIn> loadSOMLibrary()
	{
		return load(it.velrotix.frontier.mva.som.SOMPlugIn.class, "som");
	}

	public static PlugInLibrary<it.velrotix.frontier.mva.clustering.ClusteringPlugIn> loadHierarchicalClusteringLibrary()
	{
		return load(it.velrotix.frontier.mva.clustering.ClusteringPlugIn.class, "clustering");
	}

	/** @return the classifier plug-ins (RSM plug-ins that classify designs), loaded anew */
	public static PlugInLibrary<RSMPlugIn> loadClassifiersLibrary()
	{
		return load(RSMPlugIn.class, "classifiers");
	}

	private static <P> PlugInLibrary<P> load(Class<P> type, String kind)
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
		{
			loader = PlugInLibraries.class.getClassLoader();
		}
		PlugInLibrary<P> library = new PlugInLibrary<P>(type);
		for (String className : ResourceBundle.getBundle(PlugInLibraries.class.getPackage().getName() + "." + kind, Locale.ROOT, loader)
			.getString("plugins").split(","))
		{
			if (className.trim().isEmpty())
			{
				continue;
			}
			try
			{
				library.add(className.trim(), loader);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot install the plug-in " + className, e);
			}
		}
		return library;
	}
}
