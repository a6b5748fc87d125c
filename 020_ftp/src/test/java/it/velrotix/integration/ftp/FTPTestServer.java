package it.velrotix.integration.ftp;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server on this machine's loopback (Apache FtpServer) for the tests and for trying the
 * node from the start: one user, logging in with PASSWORD, whose home is a local directory that it
 * may write.
 * <p>
 * From the command line: {@code FTPTestServer ROOT PORT}; it serves until killed.
 */
public final class FTPTestServer implements AutoCloseable
{
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	private final FtpServer server;
	private final ListenerFactory listener = new ListenerFactory();

	/**
	 * @param port 0 for any free port
	 */
	public FTPTestServer(Path root, int port) throws FtpException
	{
		FtpServerFactory factory = new FtpServerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.toAbsolutePath().toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public int getPort()
	{
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	@Override
	public void close()
	{
		server.stop();
	}

	public static void main(String[] args) throws Exception
	{
		FTPTestServer server = new FTPTestServer(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("FTP server on localhost:" + server.getPort() + ", user " + USER + ", root " + args[0]);
		Thread.currentThread().join();
	}
}
