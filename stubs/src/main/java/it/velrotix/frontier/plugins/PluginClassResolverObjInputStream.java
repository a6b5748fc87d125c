package it.velrotix.frontier.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Host stand-in: PluginClassResolverObjInputStream, an object stream that finds the classes of what it reads
 * where the plug-ins are: through the thread's context class loader, then as a plain object stream does.
 */
public class PluginClassResolverObjInputStream extends ObjectInputStream
{
	public PluginClassResolverObjInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null)
		{
			try
			{
				return Class.forName(desc.getName(), false, loader);
			}
			catch (ClassNotFoundException e)
			{
				// the plain resolution below
			}
		}
		return super.resolveClass(desc);
	}
}
