/*
 * Carries every setting an SSH job needs as a plain value object filled through setters. These
 * include the connection target, credentials, optional key file, X11 forwarding, script and
 * variable names, transfer size and the lists of files to put and get. equals and hashCode cover
 * all twenty-two fields declared here, comparing the host address array by content, so beans built
 * from identical settings are equal. Accessors store and return array and list references
 * directly. Changing any field after a bean is placed in a hash-based collection therefore changes
 * its hash.
 */
package it.velrotix.integration.ssh.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;

public class SshJobBean extends IntegrationJobBean {
	
	private int verboseType;
	/**
	 * An array of addresses rather than one name; equality and hashing use its elements, not the
	 * array's identity.
	 */
	private InternetAddress[] hostName;
	private int port;
	private String sshUser;
	private String authType;
	private String password;
	private String passPhrase;
	/**
	 * Null when no key file was given; equals treats two nulls as equal.
	 */
	private URI keyFile;
	/**
	 * A size in bytes, copied from the node's byte count.
	 */
	private long fileSize;
	private String remoteMountPoint;
	/**
	 * Not filled by newBean; configureBean sets it only when a job exists, so it can stay null.
	 */
	private String remoteDirName;
	/**
	 * Design file names to put, gathered from input file nodes in wiring order.
	 */
	private ArrayList<String> putFileNames;
	/**
	 * Design file names to get, gathered from output file nodes.
	 */
	private ArrayList<String> getFileNames;
	private boolean xForwarding;
	private String x11Host;
	private int x11Port;
	private String x11Cookie;
	private String idVar;
	private String userVar;
	private String prjVar;
	private String outFilename;
	private URI scriptFile;

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive fields are compared first so mismatches end cheaply. Each object field matches
	 * only when both sides are null or equals holds. Fields inherited from IntegrationJobBean are
	 * not compared here.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SshJobBean)) {
			return false;
		}
	
		SshJobBean that = (SshJobBean) o;
	
		if (fileSize != that.fileSize) {
			return false;
		}
		if (port != that.port) {
			return false;
		}
		if (verboseType != that.verboseType) {
			return false;
		}
		if (x11Port != that.x11Port) {
			return false;
		}
		if (xForwarding != that.xForwarding) {
			return false;
		}
		if (authType != null ? !authType.equals(that.authType)
				: that.authType != null) {
			return false;
		}
		if (getFileNames != null ? !getFileNames.equals(that.getFileNames)
				: that.getFileNames != null) {
			return false;
		}
		// Arrays.equals compares element by element, so two distinct arrays holding the same
		// addresses match, and two null arrays match as well.
		if (!Arrays.equals(hostName, that.hostName)) {
			return false;
		}
		if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) {
			return false;
		}
		if (keyFile != null ? !keyFile.equals(that.keyFile)
				: that.keyFile != null) {
			return false;
		}
		if (outFilename != null ? !outFilename.equals(that.outFilename)
				: that.outFilename != null) {
			return false;
		}
		if (passPhrase != null ? !passPhrase.equals(that.passPhrase)
				: that.passPhrase != null) {
			return false;
		}
		if (password != null ? !password.equals(that.password)
				: that.password != null) {
			return false;
		}
		if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) {
			return false;
		}
		if (putFileNames != null ? !putFileNames.equals(that.putFileNames)
				: that.putFileNames != null) {
			return false;
		}
		if (remoteDirName != null ? !remoteDirName.equals(that.remoteDirName)
				: that.remoteDirName != null) {
			return false;
		}
		if (remoteMountPoint != null ? !remoteMountPoint
				.equals(that.remoteMountPoint) : that.remoteMountPoint != null) {
			return false;
		}
		if (scriptFile != null ? !scriptFile.equals(that.scriptFile)
				: that.scriptFile != null) {
			return false;
		}
		if (sshUser != null ? !sshUser.equals(that.sshUser)
				: that.sshUser != null) {
			return false;
		}
		if (userVar != null ? !userVar.equals(that.userVar)
				: that.userVar != null) {
			return false;
		}
		if (x11Cookie != null ? !x11Cookie.equals(that.x11Cookie)
				: that.x11Cookie != null) {
			return false;
		}
		if (x11Host != null ? !x11Host.equals(that.x11Host)
				: that.x11Host != null) {
			return false;
		}
	
		return true;
	}

	/**
	 * Folds the same fields equals checks with the multiplier 31, keeping hashCode consistent with
	 * equals; each null field contributes 0.
	 */
	public int hashCode() {
		int result = verboseType;
		// Arrays.hashCode follows the content comparison used in equals; the array's identity hash
		// would let equal beans hash differently.
		result = 31 * result + (hostName != null ? Arrays.hashCode(hostName) : 0);
		result = 31 * result + port;
		result = 31 * result + (sshUser != null ? sshUser.hashCode() : 0);
		result = 31 * result + (authType != null ? authType.hashCode() : 0);
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (passPhrase != null ? passPhrase.hashCode() : 0);
		result = 31 * result + (keyFile != null ? keyFile.hashCode() : 0);
		// Folds the 64-bit size into 32 bits by XORing its high half into its low half; for
		// example, 1L<<32 gives 1 and 5 gives 5.
		result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
		result = 31 * result
				+ (remoteMountPoint != null ? remoteMountPoint.hashCode() : 0);
		result = 31 * result
				+ (remoteDirName != null ? remoteDirName.hashCode() : 0);
		result = 31 * result + (putFileNames != null ? putFileNames.hashCode() : 0);
		result = 31 * result + (getFileNames != null ? getFileNames.hashCode() : 0);
		// True contributes 1 and false contributes 0.
		result = 31 * result + (xForwarding ? 1 : 0);
		result = 31 * result + (x11Host != null ? x11Host.hashCode() : 0);
		result = 31 * result + x11Port;
		result = 31 * result + (x11Cookie != null ? x11Cookie.hashCode() : 0);
		result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
		result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
		result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
		result = 31 * result + (outFilename != null ? outFilename.hashCode() : 0);
		result = 31 * result + (scriptFile != null ? scriptFile.hashCode() : 0);
		return result;
	}

	public int getVerboseType() {
		return verboseType;
	}
	
	public void setVerboseType(int verboseType) {
		this.verboseType = verboseType;
	}

	/**
	 * Returns the stored array itself, so edits made through it change this bean's equality and
	 * hash.
	 */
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
	
	public String getSshUser() {
		return sshUser;
	}

	public void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}
	
	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}
	
	public URI getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(URI keyFile) {
		this.keyFile = keyFile;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getRemoteMountPoint() {
		return remoteMountPoint;
	}
	
	public void setRemoteMountPoint(String remoteMountPoint) {
		this.remoteMountPoint = remoteMountPoint;
	}
	
	public String getRemoteDirName() {
		return remoteDirName;
	}
	
	public void setRemoteDirName(String remoteDirName) {
		this.remoteDirName = remoteDirName;
	}
	
	/**
	 * Returns the live list; adding to it changes the bean without calling the setter.
	 */
	public ArrayList<String> getPutFileNames() {
		return putFileNames;
	}
	
	/**
	 * Stores the caller's list without copying, so later changes by the caller show up here too.
	 */
	public void setPutFileNames(ArrayList<String> putFileNames) {
		this.putFileNames = putFileNames;
	}
	
	public ArrayList<String> getGetFileNames() {
		return getFileNames;
	}
	
	public void setGetFileNames(ArrayList<String> getFileNames) {
		this.getFileNames = getFileNames;
	}
	
	public String getIdVar() {
		return idVar;
	}
	
	public void setIdVar(String idVar) {
		this.idVar = idVar;
	}
	
	public String getUserVar() {
		return userVar;
	}
	
	public void setUserVar(String userVar) {
		this.userVar = userVar;
	}
	
	public String getPrjVar() {
		return prjVar;
	}
	
	public void setPrjVar(String prjVar) {
		this.prjVar = prjVar;
	}
	
	public String getOutFilename() {
		return outFilename;
	}
	
	public void setOutFilename(String outFilename) {
		this.outFilename = outFilename;
	}
	
	public URI getScriptFile() {
		return scriptFile;
	}
	
	public void setScriptFile(URI scriptFile) {
		this.scriptFile = scriptFile;
	}
	
	public boolean isXForwarding() {
		return xForwarding;
	}
	
	public void setXForwarding(boolean forwarding) {
		xForwarding = forwarding;
	}
	
	public String getX11Host() {
		return x11Host;
	}
	
	public void setX11Host(String host) {
		x11Host = host;
	}
	
	public int getX11Port() {
		return x11Port;
	}
	
	public void setX11Port(int port) {
		x11Port = port;
	}
	
	public String getX11Cookie() {
		return x11Cookie;
	}
	
	public void setX11Cookie(String cookie) {
		x11Cookie = cookie;
	}
}
