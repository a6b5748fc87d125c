package it.velrotix.integration.ssh.util;

import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.logging.Logger;

/**
 * Where and as whom an SSH session logs in: host, port, user, and a password or a private key file
 * with its passphrase. JSch asks it, as the session's UserInfo, for the password and the
 * passphrase; the host key of a server not yet known is accepted, since the node sets no host key
 * checking of its own.
 */
public class SshConnectionInfo implements UserInfo {

	private static final Logger LOGGER = Logger.getLogger(SshConnectionInfo.class.getName());

	private String hostName;
	private int port = 22;
	private String sshUser;
	private String password;
	private String passPhrase;
	private File keyFile;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSshUser() {
		return sshUser;
	}

	public void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}

	/** @return the password, or null with key file login */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** @return the passphrase of the key file, or null when it has none */
	public String getPassphrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/** @return the private key file, or null with password login */
	public File getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(File keyFile) {
		this.keyFile = keyFile;
	}

	/** @return whether there is a password to give */
	public boolean promptPassword(String message) {
		return password != null;
	}

	/** @return whether there is a passphrase to give */
	public boolean promptPassphrase(String message) {
		return passPhrase != null;
	}

	/** @return true: the server's host key is accepted */
	public boolean promptYesNo(String message) {
		return true;
	}

	/** Logs what the server shows, such as its banner. */
	public void showMessage(String message) {
		LOGGER.info(message);
	}
}
