package it.velrotix.integration.ftp.util;

/**
 * Settings of one FTP connection: server, port, user and password (in clear text, as the FTP
 * login sends it).
 */
public class FTPConnectionInfo {

	private String hostName;
	private int port = 21;
	private String ftpUser;
	private String password;

	/**
	 * Creates connection settings with port 21 and nothing else set.
	 */
	public FTPConnectionInfo() {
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

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
