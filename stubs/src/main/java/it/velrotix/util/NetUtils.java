package it.velrotix.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Host stand-in: NetUtils of the workflow platform, facts about this machine's network. */
public final class NetUtils
{
	private NetUtils()
	{
	}

	/** @return the address of this machine, by its own name */
	public static InetAddress getLocalAddress() throws UnknownHostException
	{
		return InetAddress.getLocalHost();
	}
}
