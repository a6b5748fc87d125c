package it.velrotix.integration.sftp;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

/**
 * A real SFTP server on this machine's loopback (Apache MINA SSHD) for the tests and for trying the
 * node from the start: one user, logging in with PASSWORD or with a key listed in an authorized_keys
 * file, whose file system is a local directory. Remote paths are read as OpenSSH's sftp-server reads
 * them on a POSIX system: "//" is "/", and a trailing "/" names the directory ("mkdir /a/" makes /a).
 * <p>
 * From the command line: {@code SFTPTestServer ROOT PORT [AUTHORIZED_KEYS]}; it serves until killed.
 */
public final class SFTPTestServer implements AutoCloseable
{
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	private final SshServer sshd = SshServer.setUpDefaultServer();

	/**
	 * @param port 0 for any free port
	 * @param authorizedKeys the public keys that may log in, or null for password login only
	 */
	public SFTPTestServer(Path root, int port, Path authorizedKeys) throws IOException
	{
		sshd.setHost("localhost");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		if (authorizedKeys != null)
		{
			sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
		}
		sshd.setSubsystemFactories(Collections.singletonList(sftpSubsystem()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
	}

	/** @return an SFTP subsystem reading remote paths as OpenSSH's sftp-server does (see above) */
	public static SftpSubsystemFactory sftpSubsystem()
	{
		return new SftpSubsystemFactory.Builder()
			.withFileSystemAccessor(new SftpFileSystemAccessor()
			{
				@Override
				public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath)
					throws IOException, InvalidPathException
				{
					String path = remotePath.replaceAll("/+", "/");
					return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir,
						path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
				}
			}).build();
	}

	public int getPort()
	{
		return sshd.getPort();
	}

	/** @return how many sessions are open, after waiting up to 5 s for closing ones to end */
	public int getOpenSessions() throws InterruptedException
	{
		for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		return sshd.getActiveSessions().size();
	}

	@Override
	public void close() throws IOException
	{
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception
	{
		SFTPTestServer server = new SFTPTestServer(Paths.get(args[0]).toAbsolutePath(), Integer.parseInt(args[1]),
			args.length > 2 ? Paths.get(args[2]) : null);
		System.out.println("SFTP server on localhost:" + server.getPort() + ", user " + USER + ", root " + args[0]);
		Thread.currentThread().join();
	}
}
