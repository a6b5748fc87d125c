package it.velrotix.jobagent.rmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

/**
 * Host stand-in: AbstractRMIService, a service of a job that the host's monitor reaches over RMI on the loopback
 * interface. No RMI registry stands here: the service's remote reference itself is what it "binds" and writes
 * to its lock file (Base64 of the serialized reference), and {@link #lookupServer} reads it back.
 */
public abstract class AbstractRMIService implements Remote
{
	private Remote stub;

	/** Exports the service on the loopback interface, on that port (0: any). */
	protected void exportLoopback(int port) throws IOException
	{
		RMIServerSocketFactory server = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
		RMIClientSocketFactory client = (RMIClientSocketFactory & java.io.Serializable) (host, p) -> new Socket(InetAddress.getLoopbackAddress(), p);
		stub = UnicastRemoteObject.exportObject(this, port, client, server);
	}

	/** Makes the service findable: its reference is kept for {@link #writeURL}. */
	protected void bindOnRegistry() throws IOException
	{
		if (stub == null)
		{
			throw new IOException("not exported");
		}
	}

	/** Writes where the service is found to the lock file. */
	protected void writeURL(File lockFile) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(stub);
		}
		Files.write(lockFile.toPath(), Base64.getEncoder().encode(bytes.toByteArray()));
	}

	/** Stops serving. */
	public void disposeRMIService()
	{
		try
		{
			UnicastRemoteObject.unexportObject(this, true);
		}
		catch (IOException ex)
		{
			// not exported
		}
	}

	/** @return the service whose lock file that is, or null when there is none or it can't be read */
	public static Remote lookupServer(File lockFile)
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(Files.readAllBytes(lockFile.toPath())))))
		{
			return (Remote) in.readObject();
		}
		catch (IOException | ClassNotFoundException | IllegalArgumentException ex)
		{
			return null;
		}
	}
}
