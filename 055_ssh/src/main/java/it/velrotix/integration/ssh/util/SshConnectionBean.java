/*
 * Holds the settings of one SSH job as a serializable bean: job and project identity, host, port
 * and credentials, local and remote directories, a timeout, a size value, a log file and a
 * verbosity level. No method validates or derives anything. Each setter stores its argument as
 * given and each getter returns the stored value, so any field that is never set keeps the default
 * declared with it.
 */
package it.velrotix.integration.ssh.util;

import java.io.File;
import java.io.Serializable;

public class SshConnectionBean implements Serializable {

    /**
     * Serialized instances stay readable across builds only while this id is left unchanged.
     */
    private static final long serialVersionUID = -2790567543671534628L;

    private String jobName = "";

    /**
     * Starts at -1 until setDesignId is called.
     */
    private int designId = -1;

    private String prjName = "";

    /**
     * Defaults to the local machine on port 22, the standard SSH port.
     */
    private String hostName = "localhost";

    private int port = 22;

    private String username = "";

    /**
     * Plain string; this class checks it against no set of allowed values, so its meaning is left
     * to the callers.
     */
    private String authType = "PASSWD";

    private String password = "";

    private String passPhrase = "";

    /**
     * The File fields and requestedAppDir start as null, while the other strings start empty, so
     * callers must check for null before using them.
     */
    private File keyFile = null;

    private File localWorkingDir = null;

    private File localTempDir = null;

    private String requestedAppDir = null;

	private String remoteBaseDir = "";	

    /**
     * Zero until set; this class assigns it no unit.
     */
    private int timeout = 0;

    private long fileSizeValue = 0;

    private File logFile = null;

    /**
     * Defaults to 2, the same starting value SshLogger uses for its level.
     */
    private int verbose = 2;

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

    public String getUsername() {
	return username;
    }

    public void setUsername(String username) {
	this.username = username;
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

    public File getKeyFile() {
	return keyFile;
    }

    public void setKeyFile(File keyFile) {
	this.keyFile = keyFile;
    }

    public File getLocalWorkingDir() {
	return localWorkingDir;
    }

    public void setLocalWorkingDir(File localWorkingDir) {
	this.localWorkingDir = localWorkingDir;
    }

    public String getRequestedAppDir() {
	return requestedAppDir;
    }

    /**
     * The parameter name differs from the field, but the value is stored in requestedAppDir
     * unchanged.
     */
    public void setRequestedAppDir(String remoteAppDir) {
	this.requestedAppDir = remoteAppDir;
    }

    public int getTimeout() {
	return timeout;
    }

    public void setTimeout(int timeout) {
	this.timeout = timeout;
    }

    public long getFileSizeValue() {
	return fileSizeValue;
    }

    public void setFileSizeValue(long fileSizeValue) {
	this.fileSizeValue = fileSizeValue;
    }

    public int getVerbose() {
	return verbose;
    }

    public void setVerbose(int verbose) {
	this.verbose = verbose;
    }

    public File getLocalTempDir() {
	return localTempDir;
    }

    public void setLocalTempDir(File localTempDir) {
	this.localTempDir = localTempDir;
    }

    public File getLogFile() {
	return this.logFile;
    }

    public void setLogFile(File logFile) {
	this.logFile = logFile;
    }

    public String getJobName() {
	return jobName;
    }

    public void setJobName(String jobName) {
	this.jobName = jobName;
    }

    public int getDesignId() {
	return designId;
    }

    public void setDesignId(int designId) {
	this.designId = designId;
    }

    public String getRemoteBaseDir() {
	return remoteBaseDir;
    }

    public void setRemoteBaseDir(String remoteBaseDir) {
	this.remoteBaseDir = remoteBaseDir;
    }

    public String getPrjName() {
	return prjName;
    }

    public void setPrjName(String prjName) {
	this.prjName = prjName;
    }

}
