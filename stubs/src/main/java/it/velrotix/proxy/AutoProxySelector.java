package it.velrotix.proxy;

import java.net.ProxySelector;

/**
 * Host stand-in: AutoProxySelector of the workflow platform, which makes the JVM use the proxies
 * of the system. Here: the JVM's own selector (which reads the system proxies when the VM option
 * below is set); where the JVM has none, one that connects directly.
 */
public class AutoProxySelector
{
	private static final String USE_SYSTEM_PROXIES = "java.net.useSystemProxies";

	private AutoProxySelector()
	{
	}

	/** Makes sure the JVM has a proxy selector. */
	public static void initProxy()
	{
		if (ProxySelector.getDefault() == null)
		{
			ProxySelector.setDefault(ProxySelector.of(null));
		}
	}

	/** @return the VM option that makes a job's JVM read the system proxies */
	public static String getUseSystemProxiesProperty()
	{
		return "-D" + USE_SYSTEM_PROXIES + "=true";
	}
}
