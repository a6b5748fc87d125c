package it.velrotix.integration.exa.util;

import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.logging.Logger;

/**
 * Settings of one SSH connection to the host that runs PowerFLOW and PowerINSIGHT: server, port,
 * user and the credentials of either password or key file authentication. It is also the JSch UserInfo of the session, so JSch takes the password
 * and the key passphrase from here, and the server's host key is accepted.
 */
public class ExaConnectionInfo implements UserInfo {

	private static final Logger LOGGER = Logger.getLogger(ExaConnectionInfo.class.getName());

	private String hostName;
	private int port = 22;
	private String sshUser;
	private String password;
	private String passPhrase;
	private File keyFile;

	/**
	 * Creates connection settings with port 22 and nothing else set.
	 */
	public ExaConnectionInfo() {
	}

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

	/**
	 * @return the password of password authentication, or null
	 */
	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the passphrase of the key file, or null
	 */
	@Override
	public String getPassphrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/**
	 * @return the private key file of key file authentication, or null
	 */
	public File getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(File keyFile) {
		this.keyFile = keyFile;
	}

	/**
	 * JSch asks before it sends the password: it is sent only when one is set.
	 */
	@Override
	public boolean promptPassword(String message) {
		return password != null;
	}

	/**
	 * JSch asks before it decrypts the key file: the passphrase is given only when one is set.
	 */
	@Override
	public boolean promptPassphrase(String message) {
		return passPhrase != null;
	}

	/**
	 * JSch asks whether to trust a host key it does not know yet: it is accepted.
	 */
	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	/**
	 * Messages of the server, such as its banner, go to the log.
	 */
	@Override
	public void showMessage(String message) {
		LOGGER.info(message);
	}
}
