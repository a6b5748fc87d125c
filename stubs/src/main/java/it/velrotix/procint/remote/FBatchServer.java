package it.velrotix.procint.remote;

import it.velrotix.license.DefaultLicense;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Host stand-in: the host's FBatch server, the RMI server of this machine (loopback only) that checks a batch
 * run's licensed features out of the licence server and in again. The licence ({@link DefaultLicense}) grants no
 * feature, so every checkout is refused.
 */
public final class FBatchServer implements SingleProcessExecutorRemoteInterface
{
	private static String url;
	/** The server and its registry, kept while this VM runs. */
	private static FBatchServer server;
	private static Registry registry;

	private FBatchServer()
	{
	}

	/** @return the URL of this VM's FBatch server, started on first use */
	public static synchronized String url() throws IOException
	{
		if (url == null)
		{
			int port;
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
			{
				port = free.getLocalPort();
			}
			RMIServerSocketFactory sockets = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			RMIClientSocketFactory client = (RMIClientSocketFactory & java.io.Serializable) (host, p) -> new java.net.Socket(InetAddress.getLoopbackAddress(), p);
			registry = LocateRegistry.createRegistry(port, client, sockets);
			FBatchServer.server = new FBatchServer();
			registry.rebind("FBatch", UnicastRemoteObject.exportObject(FBatchServer.server, 0, client, sockets));
			url = "rmi://localhost:" + port + "/FBatch";
		}
		return url;
	}

	public void heartBeat()
	{
	}

	public boolean isIntegrationAllPresent()
	{
		return DefaultLicense.getDefaultLicense().isFeatureAvailable("mf_integration_all");
	}

	public void checkoutFeatureForLevel(String feature, int level, int count) throws RemoteException
	{
		if (!DefaultLicense.getDefaultLicense().isFeatureAvailable(feature))
		{
			throw new RemoteException("Licence refused: " + feature + " (" + count + " at level " + level + ")");
		}
	}

	public void checkinFeatureForLevel(String feature, int level, int count)
	{
	}
}
