/*
 * Holds the settings of one FTP job; FTPIntegrationHelper.newBean fills it and FTPIntegration
 * reads it. Equality and hash code cover only the eight fields declared here, because equals does
 * not call the superclass, so state held by IntegrationJobBean is not compared.
 */
package it.velrotix.integration.ftp.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class FTPJobBean extends IntegrationJobBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the first address is used when connecting, and its address string becomes the host
	 * name.
	 */
	private InternetAddress[] hostName;

	private int port;

	private String ftpUser;

	/**
	 * Kept as Base64 text of encrypted bytes; FTPIntegration decodes and decrypts it just before
	 * connecting.
	 */
	private String password;

	private boolean createDirs;

	/**
	 * Each row holds direction ("PUT" or "GET"), local path, remote path and transfer type, in
	 * that order.
	 */
	private Vector<Vector<String>> ftpFiles;

	private long fileSize;

	private boolean uniqueRemoteDir;

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FTPJobBean))
			return false;

		final FTPJobBean that = (FTPJobBean) o;

		if (createDirs != that.createDirs)
			return false;
		if (fileSize != that.fileSize)
			return false;
		if (port != that.port)
			return false;
		if (uniqueRemoteDir != that.uniqueRemoteDir)
			return false;
		if (ftpFiles != null ? !ftpFiles.equals(that.ftpFiles)
				: that.ftpFiles != null)
			return false;
		if (ftpUser != null ? !ftpUser.equals(that.ftpUser)
				: that.ftpUser != null)
			return false;
		// Arrays.equals compares the host arrays element by element, so two separately built
		// arrays with equal addresses still match.
		if (!Arrays.equals(hostName, that.hostName))
			return false;
		if (password != null ? !password.equals(that.password)
				: that.password != null)
			return false;

		return true;
	}

	public int hashCode() {
		int result;
		result = (hostName != null ? Arrays.hashCode(hostName) : 0);
		result = 31 * result + port;
		result = 31 * result + (ftpUser != null ? ftpUser.hashCode() : 0);
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (createDirs ? 1 : 0);
		result = 31 * result + (ftpFiles != null ? ftpFiles.hashCode() : 0);
		// Folds the 64-bit size into an int by XORing its high and low halves, the same scheme
		// Long.hashCode uses.
		result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
		result = 31 * result + (uniqueRemoteDir ? 1 : 0);
		return result;
	}

	public InternetAddress[] getHostName() {
		return hostName;
	}

	public void setHostName(InternetAddress[] hostName) {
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

	public boolean isCreateDirs() {
		return createDirs;
	}

	public void setCreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
	}

	public Vector<Vector<String>> getFtpFiles() {
		return ftpFiles;
	}

	public void setFtpFiles(Vector<Vector<String>> ftpFiles) {
		this.ftpFiles = ftpFiles;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isUniqueRemoteDir() {
		return uniqueRemoteDir;
	}

	public void setUniqueRemoteDir(boolean uniqueRemoteDir) {
		this.uniqueRemoteDir = uniqueRemoteDir;
	}
}
