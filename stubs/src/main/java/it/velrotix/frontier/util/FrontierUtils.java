package it.velrotix.frontier.util;

import it.velrotix.workflow.library.ModelerNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/** Host stand-in: FrontierUtils, the host's start-up helpers: the node library filled as the host fills it (its own nodes, then the descriptor of every integration
 * installed, which {@code etc/resources/frontierIntegration.properties} lists). */
public final class FrontierUtils
{
	private FrontierUtils()
	{
	}

	public static NodeLibrary loadNodeLibrary()
	{
		NodeLibrary library = new NodeLibrary(true);
		library.loadNodeManagers(ModelerNodeManager.class, ModelerNodeManager.class.getClassLoader());
		library.loadNodeManagers(NodeManager.class, ModelerNodeManager.class.getClassLoader());
		StringTokenizer st;
		try
		{
			st = new StringTokenizer(ResourceBundle.getBundle("etc.resources.frontierIntegration").getString("integration.list"));
		}
		catch (java.util.MissingResourceException ex)
		{
			// no integration installed: the host's own nodes only
			return library;
		}
		while (st.hasMoreTokens())
		{
			URL url = ClassLoader.getSystemResource(st.nextToken());
			if (url != null)
			{
				library.addURL(url);
			}
		}
		return library;
	}
}
