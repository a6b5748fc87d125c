package it.velrotix.integration.ssh;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import it.velrotix.integration.sftp.SFTPTestServer;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * A real SSH server on this machine's loopback (Apache MINA SSHD), as the SSH node meets one: it
 * runs each command of an exec channel with {@code /bin/sh -c}, as OpenSSH does, and serves SFTP as
 * {@link SFTPTestServer} does, both on this machine's own file system. Its one user and password
 * are SFTPTestServer's; the user may also log in with a key that an authorized_keys file lists.
 * <p>
 * From the command line: {@code SshTestServer PORT [AUTHORIZED_KEYS]}; it serves until killed.
 */
public final class SshTestServer implements AutoCloseable
{
	private final SshServer server = SshServer.setUpDefaultServer();

	/** @param port 0 for any free port; @param keys the authorized_keys file, or null for password login only */
	public SshTestServer(int port, Path keys) throws IOException
	{
		server.setHost("localhost");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> SFTPTestServer.USER.equals(user)
			&& SFTPTestServer.PASSWORD.equals(password));
		server.setPublickeyAuthenticator(keys == null ? null : new AuthorizedKeysAuthenticator(keys));
		server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command)
			.createShell(channel));
		server.setSubsystemFactories(List.of(SFTPTestServer.sftpSubsystem()));
		server.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
		server.start();
	}

	public int getPort()
	{
		return server.getPort();
	}

	@Override
	public void close() throws IOException
	{
		server.stop(true);
	}

	public static void main(String[] args) throws Exception
	{
		SshTestServer server = new SshTestServer(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println("SSH server on localhost:" + server.getPort() + ", user " + SFTPTestServer.USER);
		Thread.currentThread().join();
	}
}
