/*
 * Serializable carrier of one SFTP job's settings, filled by SFTPIntegrationHelper and read by
 * SFTPIntegration. It holds the host, port, user, authentication data, key file, directory
 * options, transfer list and file size. equals and hashCode cover the same twelve fields of this
 * class and no superclass state, so two beans with equal settings compare equal and hash alike.
 */
package it.velrotix.integration.sftp.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class SFTPJobBean extends IntegrationJobBean {

  private static final long serialVersionUID = 1L;

  private int verboseType;
  /**
   * The job uses only the first address.
   */
  private InternetAddress[] hostName;
  private int port;
  private String sftpUser;
  /**
   * The job acts on "passwd" and "keyfile"; for any other value it sets no credential.
   */
  private String authType;
  /**
   * Holds the encoded form, which the job Base64-decodes and then decrypts before use; passPhrase
   * is handled the same way when it is not empty.
   */
  private String password;
  private String passPhrase;
  private URI keyFile;
  private boolean createDirs;
  /**
   * Each inner vector holds a direction ("GET" or "PUT"), a local path and a remote path, in that
   * order; PUT local paths and GET remote paths may contain wildcards.
   */
  private Vector<Vector<String>> sftpFiles;
  /**
   * Passed unchanged to every transfer the job performs.
   */
  private long fileSize;
  /**
   * When set, PUT targets get an extra "design" plus design-id directory level.
   */
  private boolean uniqueRemoteDir;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SFTPJobBean)) return false;

    SFTPJobBean that = (SFTPJobBean) o;

    if (createDirs != that.createDirs) return false;
    if (fileSize != that.fileSize) return false;
    if (port != that.port) return false;
    if (uniqueRemoteDir != that.uniqueRemoteDir) return false;
    if (verboseType != that.verboseType) return false;
    if (authType != null ? !authType.equals(that.authType) : that.authType != null) return false;
    if (!Arrays.equals(hostName, that.hostName)) return false;
    if (keyFile != null ? !keyFile.equals(that.keyFile) : that.keyFile != null) return false;
    if (passPhrase != null ? !passPhrase.equals(that.passPhrase) : that.passPhrase != null) return false;
    if (password != null ? !password.equals(that.password) : that.password != null) return false;
    if (sftpFiles != null ? !sftpFiles.equals(that.sftpFiles) : that.sftpFiles != null) return false;
    if (sftpUser != null ? !sftpUser.equals(that.sftpUser) : that.sftpUser != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = verboseType;
    result = 31 * result + (hostName != null ? Arrays.hashCode(hostName) : 0);
    result = 31 * result + port;
    result = 31 * result + (sftpUser != null ? sftpUser.hashCode() : 0);
    result = 31 * result + (authType != null ? authType.hashCode() : 0);
    result = 31 * result + (password != null ? password.hashCode() : 0);
    result = 31 * result + (passPhrase != null ? passPhrase.hashCode() : 0);
    result = 31 * result + (keyFile != null ? keyFile.hashCode() : 0);
    result = 31 * result + (createDirs ? 1 : 0);
    result = 31 * result + (sftpFiles != null ? sftpFiles.hashCode() : 0);
    // The long is folded by XORing its high half into its low half: 4294967301 (2^32 + 5) becomes
    // (2^32 + 5) ^ 1, whose int value is 4.
    result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
    result = 31 * result + (uniqueRemoteDir ? 1 : 0);
    return result;
  }

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  public int getVerboseType() {
    return verboseType;
  }
  public void setVerboseType(int verboseType) {
    this.verboseType = verboseType;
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
  public String getSftpUser() {
    return sftpUser;
  }
  public void setSftpUser(String sftpUser) {
    this.sftpUser = sftpUser;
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
  public boolean isCreateDirs() {
    return createDirs;
  }
  public void setCreateDirs(boolean createDirs) {
    this.createDirs = createDirs;
  }
  public Vector<Vector<String>> getSftpFiles() {
    return sftpFiles;
  }
  public void setSftpFiles(Vector<Vector<String>> sftpFiles) {
    this.sftpFiles = sftpFiles;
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
