/*
 * Runs an integration job that carries out a configured list of SFTP GET and PUT transfers, and
 * offers a three-step connection test. setup resolves the job and log directories, opens the
 * stdout logger and the stderr writer, and must run before start, whose error path uses them.
 * start builds the connection settings from the job bean and creates the file-system view. It then
 * expands each wildcard into concrete transfers and runs them in order, and always ends in
 * cleanUp. For each transfer, setTransferFiles stores the local and remote targets in fields, and
 * the get or put method then hands those fields to the view. The test path keeps its own JSch
 * session and channel across the steps of performTest, so step 0 has to run before listing or
 * disconnecting.
 */
package it.velrotix.integration.sftp.job;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.sftp.util.SFTPConnectionInfo;
import it.velrotix.integration.sftp.util.SFTPFile;
import it.velrotix.integration.sftp.util.SFTPFileSystemView;
import it.velrotix.integration.sftp.util.SFTPLogger;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.swing.urlfileexplorer.URLFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class SFTPIntegration extends IntegrationJob<SFTPJobBean> {

  private static final String NO_TRANSFERS_LABEL = SFTPNodeManager.getString("sftp.message.notransfers");
  private static final String PROCESS_KILLED_LABEL = SFTPNodeManager.getString("sftp.error.process_killed");
  private static final String HOSTNAME_NOT_DEFINED = SFTPNodeManager.getString("sftp.message.nohostname");
  private static final String FILE_TX_WARNING = SFTPNodeManager.getString("sftp.error.txfile.no.exists");

  private static final String CONNECTION_OK = SFTPNodeManager.getString("sftp.message.connection.ok");
  private static final String CONNECTION_FAILED = SFTPNodeManager.getString("sftp.message.connection.failed");
  private static final String CONNECTION_CLOSED = SFTPNodeManager.getString("sftp.message.connection.closed");
  private static final String TRYING_TO_CONNECT = SFTPNodeManager.getString("sftp.message.trying.connect");
  private static final String TRYING_TO_LOGGING = SFTPNodeManager.getString("sftp.message.trying.logging");
  private static final String AUTH_FAILED = SFTPNodeManager.getString("sftp.message.authentication.failed");
  private static final String LOGIN_OK = SFTPNodeManager.getString("sftp.message.login.ok");

  // FOR THE CONNECTION TEST
  private ChannelSftp channel;
  private Session sess;

  private File jobLogDir;
  private File jobDir;
  private PrintWriter logErrWriter;
  private SFTPLogger logger;
  private SFTPFileSystemView sftpView;
  private SFTPConnectionInfo connectionInfo;
  /**
   * Current transfer targets, overwritten by setTransferFiles for each transfer and read right
   * after by getFileFromSFTP or putFileToSFTP.
   */
  private SFTPFile remoteFile;
  private File localFile;

  public void setup() throws Exception {
    jobDir = resolve(getJobBean().getJobDir());
    jobLogDir = resolve(getJobBean().getJobLogDir());
    File logFile = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
    File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
    // Autoflush is on, so each println reaches the stderr file at once; opening the stream
    // truncates any earlier stderr file.
    logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);
    logger = new SFTPLogger(logFile, getJobBean().getJobName(), getJobBean().getDesignId(), getJobBean().getVerboseType());
  }

  /**
   * Only the first host address is used, and an empty or missing host list fails with an
   * IllegalArgumentException. With auth type "passwd" the stored password is Base64-decoded and
   * then decrypted. With "keyfile" the key path is resolved, and a passphrase is decoded only when
   * one is set. Any other auth type leaves both credentials unset.
   */
  private SFTPConnectionInfo getSFTPConnectionInfo() throws Exception {
    SFTPConnectionInfo connectionInfo = new SFTPConnectionInfo();
    InternetAddress[] addresses = getJobBean().getHostName();
    if(addresses != null && addresses.length > 0) {
	connectionInfo.setHostName(addresses[0].getAddress());
    } else {
	throw new IllegalArgumentException(HOSTNAME_NOT_DEFINED);
    }
    connectionInfo.setPort(getJobBean().getPort());
    connectionInfo.setSftpUser(getJobBean().getSftpUser());

    if (getJobBean().getAuthType().equals("passwd")) {
      String password = new String(VelrotixPassport.decrypt(Base64.decode(getJobBean().getPassword())));
      connectionInfo.setPassword(password);
    } else if (getJobBean().getAuthType().equals("keyfile")) {
      if (getJobBean().getPassPhrase() != null && !getJobBean().getPassPhrase().isEmpty()) {
        String passPhrase = new String(VelrotixPassport.decrypt(Base64.decode(getJobBean().getPassPhrase())));
        connectionInfo.setPassPhrase(passPhrase);
      }
      connectionInfo.setKeyFile(resolve(getJobBean().getKeyFile()));
    }
    return connectionInfo;
  }

  /**
   * An existing view is reused, but cleanUp nulls it, so each start builds a fresh one; the logger
   * and the create-dirs flag are applied on every call.
   */
  private void initSFTPConnection() throws Exception {
    connectionInfo = getSFTPConnectionInfo();
    if (sftpView == null) {
      sftpView = new SFTPFileSystemView(connectionInfo);
    }
    sftpView.setHtmlLogger(logger);
    sftpView.setcreateDirs(getJobBean().isCreateDirs());
  }



  /**
   * Each configured transfer is a vector of direction, local path and remote path. PUT patterns
   * are matched on the local disk with an Ant FileSet, and GET patterns are expanded on the server
   * by the view. Every match becomes its own three-element transfer. A pattern with no match only
   * logs a warning, and directions other than GET and PUT are dropped.
   */
  private Vector<Vector<String>> expandWildCards() throws Exception {

    Vector<Vector<String>> expandedSftpFiles = new Vector<Vector<String>>();
    Vector<Vector<String>> sftpFiles = getJobBean().getSftpFiles();

    for (Vector<String> transfer : sftpFiles) {
      if (transfer.get(0).equals("PUT")) {
        String wildCard = transfer.get(1);
        File localWc = new File(wildCard);
        // Relative local patterns are taken relative to the job directory.
        if(!localWc.isAbsolute()) {
          localWc = new File(jobDir, wildCard);
        }

        // The FileSet needs a Project before its directory scanner can be used; the pattern's
        // parent is the scan base and its name is the include pattern.
        Project project = new Project();
        FileSet fileSet = new FileSet();
        fileSet.setProject(project);
        fileSet.setDir(localWc.getParentFile());
        fileSet.setIncludes(localWc.getName());
        // Matched files and matched directories both count, so a pattern that hits only
        // directories is not reported as missing.
        int fileSetCount = fileSet.getDirectoryScanner().getIncludedFilesCount();
        fileSetCount += fileSet.getDirectoryScanner().getIncludedDirsCount();
        if (fileSetCount == 0) {
          logger.printLog(FILE_TX_WARNING + " - " + wildCard, SFTPLogger.WARNING_EVENT);
        } else {
         for (String fileName : fileSet.getDirectoryScanner().getIncludedFiles()) {
          File foundFile = new File(fileSet.getDirectoryScanner().getBasedir(), fileName);
          Vector<String> newTransfer = new Vector<String>(3);
          newTransfer.add(transfer.get(0));
          newTransfer.add(foundFile.getAbsolutePath());
          // add design<designId> to the remote directory (if checked)
          if(getJobBean().isUniqueRemoteDir()) {
            // Backslashes become forward slashes. With design id 7, target "out/" and file "a.txt"
            // give "out/design7/a.txt", while target "out/b.txt" gives "out/design7/b.txt", which
            // keeps the target's own file name.
            String targetFilePath = transfer.get(2).replaceAll("\\\\", "/");
            String newTargetFilePath = targetFilePath;
            if(targetFilePath.endsWith("/")) {
              newTargetFilePath = newTargetFilePath + "design" + getJobBean().getDesignId() + "/" + fileName;
            } else {
              newTargetFilePath = getParentPath(targetFilePath) + "/" + "design" + getJobBean().getDesignId() + "/" + getFileName(targetFilePath);
            }
            newTransfer.add(newTargetFilePath);
          } else {
            newTransfer.add(transfer.get(2));
          }
          expandedSftpFiles.add(newTransfer);
        }
        for (String fileName : fileSet.getDirectoryScanner().getIncludedDirectories()) {
          File foundFile = new File(fileSet.getDirectoryScanner().getBasedir(), fileName);
          Vector<String> newTransfer = new Vector<String>(3);
          newTransfer.add(transfer.get(0));
          newTransfer.add(foundFile.getAbsolutePath());
          if(getJobBean().isUniqueRemoteDir()) {
            String targetFilePath = transfer.get(2).replaceAll("\\\\", "/");
            // For directories, both "out" and "out/" become "out/design7/".
            String newTargetFilePath = targetFilePath + (targetFilePath.endsWith("/") ? "design" : "/design") + getJobBean().getDesignId() + "/";
            newTransfer.add(newTargetFilePath);
          } else {
            newTransfer.add(transfer.get(2));
          }
          expandedSftpFiles.add(newTransfer);
        }

        }
 
      } else if (transfer.get(0).equals("GET")) {
        // For GET the pattern is the remote path (element 2); the local path (element 1) is copied
        // unchanged into every expanded transfer.
        String wildCard = transfer.get(2);
        String[] remoteExpanded = sftpView.expand(wildCard);
        URLFile remoteDir = sftpView.getParentDirectory(new SFTPFile(wildCard));

        if (remoteExpanded == null || remoteExpanded.length == 0) {
          logger.printLog(FILE_TX_WARNING + " - " + wildCard, SFTPLogger.WARNING_EVENT);
        } else {
         for (String remoteFile : remoteExpanded) {
          Vector<String> newTransfer = new Vector<String>(3);
          newTransfer.add(transfer.get(0));
          newTransfer.add(transfer.get(1));
          // The parent directory's path and the matched name are joined without adding a
          // separator.
          newTransfer.add(remoteDir.getPath() + remoteFile);
          expandedSftpFiles.add(newTransfer);
        }
        }

      }


    }
    return expandedSftpFiles;
  }

  /**
   * One trailing slash is dropped first, so "a/b/c/" gives "a/b". The path must still contain a
   * "/", otherwise lastIndexOf returns -1 and substring throws.
   */
  private String getParentPath(String filePath) {
    if(filePath.endsWith("/")) {
      filePath = filePath.substring(0, filePath.length() - 1);
    }
    return filePath.substring(0, filePath.lastIndexOf("/"));
  }

  /**
   * "a/b/c/" gives "c"; a path with no "/" is returned whole, because -1 + 1 is 0.
   */
  private String getFileName(String filePath) {
    if(filePath.endsWith("/")) {
      filePath = filePath.substring(0, filePath.length() - 1);
    }
    return filePath.substring(filePath.lastIndexOf("/") + 1);
  }

  /**
   * Transfers run in list order, and the first failure stops the rest. If expansion yields
   * nothing, for example because every pattern matched nothing, the job fails instead of ending
   * quietly.
   */
  private void runSFTPTransfer() throws Exception {
    Vector<Vector<String>> expandedSftpFiles = expandWildCards();
    if (expandedSftpFiles.size() > 0) {
      for (Vector<String> transf : expandedSftpFiles) {
        if (transf.get(0).equals("GET")) {
          getFileFromSFTP(transf);
        } else if (transf.get(0).equals("PUT")) {
          putFileToSFTP(transf);
        }
      }
    } else {
      throw new Exception(NO_TRANSFERS_LABEL);
    }

  }

  /**
   * Differs from putFileToSFTP only in the direction constant; the view gets the file-or-directory
   * flags before the transfer.
   */
  private void getFileFromSFTP(Vector<String> transfer) throws Exception {
    boolean[] isFiles = setTransferFiles(transfer.get(1), transfer.get(2));
    sftpView.setIsLocalFile(isFiles[0]);
    sftpView.setIsRemoteFile(isFiles[1]);
    sftpView.transferFile(SFTPFileSystemView.SFTP_GET, localFile, remoteFile, getJobBean().getFileSize());
  }

  private void putFileToSFTP(Vector<String> transfer) throws Exception {
    boolean[] isFiles = setTransferFiles(transfer.get(1), transfer.get(2));
    sftpView.setIsLocalFile(isFiles[0]);
    sftpView.setIsRemoteFile(isFiles[1]);
    sftpView.transferFile(SFTPFileSystemView.SFTP_PUT, localFile, remoteFile, getJobBean().getFileSize());
  }

  /**
   * Builds the remote SFTPFile and the local File and stores them in fields. It returns
   * {localIsFile, remoteIsFile}. A relative local path is never checked on disk: a trailing
   * separator alone marks it as a directory. An absolute local path that exists is judged by the
   * disk. A relative remote path is judged by its trailing "/" alone, while an absolute one is
   * looked up on the server first.
   */
  private boolean[] setTransferFiles(String localFileName, String remoteFileName) throws Exception {
    boolean isLocalFile = false;
    boolean isRemoteFile = false;
    boolean[] isFiles = new boolean[2];

    if (remoteFileName.startsWith("/")) {
      remoteFile = new SFTPFile("sftp", connectionInfo.getSftpUser(), connectionInfo.getHostName(), connectionInfo.getPort(), remoteFileName);
    } else {
      // A relative remote name is placed under the SFTP user's home directory, e.g. home "/home/u"
      // and "in/x" give "/home/u/in/x".
      ChannelSftp channel = sftpView.getChannel(false);
      String myHome = channel.getHome();
      remoteFile = new SFTPFile("sftp", connectionInfo.getSftpUser(), connectionInfo.getHostName(), connectionInfo.getPort(), myHome + "/" + remoteFileName);
    }

    localFile = new File(localFileName);
    if (!localFile.isAbsolute()) {
      // The trailing-separator check runs on the raw name before it is joined to the job
      // directory.
      if (localFileName.endsWith(File.separator)) {
        isLocalFile = false;
      } else {
        isLocalFile = true;
      }
      localFile = new File(jobDir, localFileName);
    } else {
      if(localFile.exists()) {
        isLocalFile = localFile.isFile();
      } else {
        if (localFileName.endsWith(File.separator)) {
          isLocalFile = false;
        } else {
          isLocalFile = true;
        }
      }
    }

    if (!remoteFileName.startsWith("/")) {
      if (remoteFileName.endsWith("/")) {
        isRemoteFile = false;
      } else {
        isRemoteFile = true;
      }
    } else {
      // An existing remote path is a file exactly when it is not a directory; trailing slashes
      // only decide for paths that do not exist yet.
      if(sftpView.exists(remoteFile)) {
        isRemoteFile = !remoteFile.isDir();
      } else {
        if (remoteFileName.endsWith("/")) {
          isRemoteFile = false;
        } else {
          isRemoteFile = true;
        }
      }
    }

    isFiles[0] = isLocalFile;
    isFiles[1] = isRemoteFile;
    return isFiles;
  }

  @Override
  public void kill() {
    try {
      sftpView.abort();
      if (sftpView.getChannel(false) != null && sftpView.getChannel(false).isConnected()) {
        sftpView.getChannel(false).disconnect();
      }
    } catch (Exception e) {
      logger.printLog(e.getMessage(), SFTPLogger.WARNING_EVENT);
    }
    if (logger != null) {
      logger.printLog(PROCESS_KILLED_LABEL, SFTPLogger.ERROR_EVENT);
    }

    System.exit(-1);
  }

  /**
   * Nothing to release here, because start's finally block already calls cleanUp.
   */
  public void dispose() {
  }

  /**
   * Returns 0 on success. On failure the message goes to the job log and the stack trace to the
   * stderr file, and the exception is rethrown after cleanUp has run.
   */
  public int start() throws Exception {
    try {
      initSFTPConnection();
      runSFTPTransfer();
    } catch (Exception ex) {
      logger.printError(ex.getMessage(), ex);
      ex.printStackTrace(logErrWriter);
      throw ex;
    } finally {
      cleanUp();
    }
    return 0;
  }

  /**
   * Closes the server connection and both log outputs, then clears the per-run fields so that a
   * later initSFTPConnection builds a new view.
   */
  private void cleanUp() {
    if (sftpView != null) {
      sftpView.closeConnection();
    }
    if (logger != null) {
      logger.closeLogFile();
    }
    if (logErrWriter != null) {
      logErrWriter.close();
    }
    sftpView = null;
    connectionInfo = null;
    remoteFile = null;
    localFile = null;
  }

  public boolean isAlive() {
    return true;
  }

  @Override
  public String performTest(final int step) throws Exception {
    switch (step) {
      case 0:
        return checkConnection();
      case 1:
        return listFiles();
      case 2:
        return disconnect();
      default:
        throw new IllegalArgumentException("No such test");
    }
  }

  /**
   * Adapter that sends JSch log messages into a PrintWriter. Levels at or above the given
   * verbosity are enabled, so with Logger.DEBUG, the lowest JSch level, every message is written.
   */
  private class ConnectionLogger implements Logger {
    private final PrintWriter logger;
    private final int verbosity;

    public ConnectionLogger(final PrintWriter logger, final int verbosity) {
      this.logger = logger;
      this.verbosity = verbosity;
    }

    @Override
    public boolean isEnabled(final int level) {
      return level >= verbosity;
    }

    @Override
    public void log(final int level, final String message) {
      logger.println(message);
    }

  }

  /**
   * Opens a separate JSch session and SFTP channel and keeps them in fields for the later test
   * steps. It returns a transcript of the progress lines together with JSch's own debug output. If
   * connect throws, the exception propagates and the transcript is lost.
   */
  private String checkConnection() throws Exception {
    StringWriter sw = new StringWriter();
    PrintWriter buffer = new PrintWriter(sw);

    SFTPConnectionInfo connectionInfo = getSFTPConnectionInfo();
    //create logger
    ConnectionLogger connLogger = new ConnectionLogger(buffer, Logger.DEBUG);
    // JSch.setLogger is static, so this logger applies to every JSch use in the process from now
    // on.
    JSch.setLogger(connLogger);
    JSch jsch = new JSch();
    if (connectionInfo.getKeyFile() != null) {
      jsch.addIdentity(connectionInfo.getKeyFile().getCanonicalPath(), connectionInfo.getPassphrase());
    }

    sess = jsch.getSession(connectionInfo.getSftpUser(), connectionInfo.getHostName(), connectionInfo.getPort());
    // The connection info object serves as the JSch UserInfo that supplies the password or
    // passphrase during authentication.
    sess.setUserInfo(connectionInfo);
    buffer.println(TRYING_TO_CONNECT + connectionInfo.getHostName() + ":" + connectionInfo.getPort());
    sess.connect();
    if (sess != null && sess.isConnected()) {
      buffer.println(CONNECTION_OK);
    } else {
      throw new Exception(CONNECTION_FAILED);
    }
    buffer.println(TRYING_TO_LOGGING + connectionInfo.getSftpUser() + "@" + connectionInfo.getHostName());
    channel = (ChannelSftp) sess.openChannel("sftp");
    channel.connect();
    if (channel != null && channel.isConnected()) {
      buffer.println(LOGIN_OK);
    } else {
      throw new Exception(AUTH_FAILED);
    }
    return sw.toString();
  }

  /**
   * Returns one file name per line from the user's home directory, or an empty string when step 0
   * has not left a connected channel.
   */
  private String listFiles() throws Exception {
    StringWriter sw = new StringWriter();
    PrintWriter buffer = new PrintWriter(sw);
    if (channel != null && channel.isConnected()) {
      Vector<ChannelSftp.LsEntry> filesList = channel.ls(channel.getHome());
      if (filesList != null) {
        for(ChannelSftp.LsEntry lsEntry: filesList){
          buffer.println(lsEntry.getFilename());
        }
      }
    }
    return sw.toString();
  }

  /**
   * Closes the channel before its session and reports the connection as closed even when nothing
   * was open.
   */
  private String disconnect() throws Exception {
    StringWriter sw = new StringWriter();
    PrintWriter buffer = new PrintWriter(sw);
    if (channel != null && channel.isConnected()) {
      channel.disconnect();
    }
    if (sess != null && sess.isConnected()) {
      sess.disconnect();
    }
    buffer.println(CONNECTION_CLOSED);
    return sw.toString();
  }


}
