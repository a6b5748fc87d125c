package it.velrotix.util;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/** Host stand-in: NamingPatch, the host's RMI lookup by URL (here the JDK's). */
public final class NamingPatch
{
	private NamingPatch()
	{
	}

	public static Remote lookup(String url) throws MalformedURLException, RemoteException, NotBoundException
	{
		return Naming.lookup(url);
	}
}
