/*
 * Runs a configured batch of FTP uploads and downloads as a job, and also offers a three-step
 * connection test. setup creates the log files and the HTML logger. start then builds the
 * connection view, expands each configured transfer's wildcards into concrete rows and runs them
 * one by one, and always closes the connection and the logs in cleanUp. Each transfer row is a
 * Vector of direction ("PUT" or "GET"), local path, remote path and transfer type.
 * setTransferFiles stores the resolved local and remote file in fields that the get and put
 * methods read right after. performTest works on its own FTPClient field, shared across steps 0 to
 * 2, which must be called in that order.
 */
package it.velrotix.integration.ftp.job;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.ftp.util.FTPConnectionInfo;
import it.velrotix.integration.ftp.util.FTPFileSystemView;
import it.velrotix.integration.ftp.util.FTPHtmlLogger;
import it.velrotix.integration.ftp.util.FTPLogger;
import it.velrotix.integration.ftp.util.FTPRemoteFile;
import it.velrotix.integration.ftp.workflow.gui.swing.FTPTransferFilesTable;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class FTPIntegration extends IntegrationJob<FTPJobBean> {

	private static final String NO_TRANSFERS_LABEL = FTPNodeManager
			.getString("ftp.message.notransfers");

	private static final String PROCESS_KILLED_LABEL = FTPNodeManager
			.getString("ftp.error.process_killed");

	private static final String HOSTNAME_NOT_DEFINED = FTPNodeManager
			.getString("ftp.message.nohostname");

	private static final String FILE_TX_WARNING = FTPNodeManager
			.getString("ftp.error.txfile.no.exists");
	
	private static final String CONNECTION_OK = FTPNodeManager.getString("ftp.message.connection.ok");
	private static final String CONNECTION_FAILED = FTPNodeManager.getString("ftp.message.connection.failed");
	private static final String CONNECTION_CLOSED = FTPNodeManager.getString("ftp.message.closed");
	private static final String TRYING_TO_CONNECT = FTPNodeManager.getString("ftp.message.trying.connect");
	private static final String TRYING_TO_LOGGING = FTPNodeManager.getString("ftp.message.trying.logging");
	private static final String AUTH_FAILED = FTPNodeManager.getString("ftp.message.authentication.failed");
	private static final String LOGIN_OK = FTPNodeManager.getString("ftp.message.login.ok");

	/**
	 * Used only by the performTest steps: checkConnection creates it, and listFiles and disconnect
	 * act on it while it is still connected.
	 */
	private FTPClient ftpClient;
	
	private File jobLogDir;

	private File jobDir;

	private PrintWriter logErrWriter;

	private FTPLogger logger;

	private FTPFileSystemView ftpView;

	private FTPConnectionInfo connectionInfo;

	/**
	 * Set by setTransferFiles before each transfer and read right after by getFileFromFTP or
	 * putFileToFTP; together with localFile it holds only the current row.
	 */
	private FTPRemoteFile remoteFile;

	private File localFile;

	private File logFile;

	private File logErr;

	/**
	 * Must run before start, since start and kill write to the logger and start's error path
	 * writes to logErrWriter. The writer autoflushes, so each printed line reaches the stderr file
	 * without an explicit flush.
	 */
	public void setup() throws Exception {
		jobDir = resolve(getJobBean().getJobDir());
		jobLogDir = resolve(getJobBean().getJobLogDir());
		logFile = new File(jobLogDir,
				IntegrationServer.STDOUT_FILENAME);
		logErr = new File(jobLogDir,
				IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

		logger = new FTPHtmlLogger(logFile, getJobBean().getJobName(),
				getJobBean().getDesignId());
	}

	/**
	 * Builds connection settings from the bean, using only the first host address. The stored
	 * password is Base64-decoded, then passed through VelrotixPassport.decrypt. A null or empty
	 * host array raises IllegalArgumentException with the localized no-hostname message.
	 */
	private FTPConnectionInfo getFTPConnectionInfo() throws Exception {
		FTPConnectionInfo connectionInfo = new FTPConnectionInfo();
		InternetAddress[] addresses = getJobBean().getHostName();
		if (addresses != null && addresses.length > 0) {
			connectionInfo.setHostName(addresses[0].getAddress());
			connectionInfo.setPort(getJobBean().getPort());
			connectionInfo.setFtpUser(getJobBean().getFtpUser());
			String password = new String(VelrotixPassport
					.decrypt(Base64.decode(getJobBean().getPassword())));
			connectionInfo.setPassword(password);
		} else {
			throw new IllegalArgumentException(HOSTNAME_NOT_DEFINED);
		}
		return connectionInfo;
	}

	/**
	 * Called first in start; wildcard expansion of GET rows uses the view built here, so it must
	 * exist before expandWildCards runs.
	 */
	private void initFTPConnection() throws Exception {

		connectionInfo = getFTPConnectionInfo();

		ftpView = new FTPFileSystemView(connectionInfo);
		ftpView.setLogger(logger);

		// Set dir mode
		ftpView.setcreateDirs(getJobBean().isCreateDirs());
	}

	private Vector<Vector<String>> expandWildCards() throws Exception {
		Vector<Vector<String>> expandedFtpFiles = new Vector<Vector<String>>();
		Vector<Vector<String>> ftpFiles = getJobBean().getFtpFiles();
		for (Vector<String> transfer : ftpFiles) {
			if (transfer.get(0).equals("PUT")) {
				String wildCard = transfer.get(1);
				File localWc = new File(wildCard);
				// Relative local patterns are resolved against the job directory.
				if (!localWc.isAbsolute()) {
					localWc = new File(jobDir, wildCard);
				}
				Project project = new Project();

				// Create the global FileSet
				FileSet fileSet = new FileSet();
				fileSet.setProject(project);
				fileSet.setDir(localWc.getParentFile());
				fileSet.setIncludes(localWc.getName());

				// Scan and retrieve file list
				int fileSetCount = fileSet.getDirectoryScanner().getIncludedFilesCount();
				fileSetCount += fileSet.getDirectoryScanner().getIncludedDirsCount();					
				if(fileSetCount == 0) {
					logger.printLog(FILE_TX_WARNING + " - " + wildCard,
							FTPLogger.WARNING_EVENT);
					continue;
				}

				// get included Files
				for (String fileName : fileSet.getDirectoryScanner()
						.getIncludedFiles()) {
					File foundFile = new File(fileSet.getDirectoryScanner()
							.getBasedir(), fileName);
					Vector<String> newTransfer = new Vector<String>(3);
					newTransfer.add(transfer.get(0));
					newTransfer.add(foundFile.getAbsolutePath());
					// With uniqueRemoteDir, a "design" folder plus the design id is inserted,
					// after backslashes become slashes. With id 7, target "out/" and match "a.txt"
					// give "out/design7/a.txt". Target "out\data.csv" gives
					// "out/design7/data.csv", and every matched file takes that target name.
					if (getJobBean().isUniqueRemoteDir()) {
						String targetFilePath = transfer.get(2).replaceAll("\\\\", "/");
						String newTargetFilePath;
						if (targetFilePath.endsWith("/")) {
							newTargetFilePath = targetFilePath + "design"
									+ getJobBean().getDesignId() + "/"
									+ fileName;
						} else {
							newTargetFilePath = getParentPath(targetFilePath)
									+ "/" + "design"
									+ getJobBean().getDesignId() + "/"
									+ getFileName(targetFilePath);
						}
						newTransfer.add(newTargetFilePath);
					} else {
						newTransfer.add(transfer.get(2));
					}
					newTransfer.add(transfer.get(3));
					expandedFtpFiles.add(newTransfer);
				}

				// get included Dirs
				for (String fileName : fileSet.getDirectoryScanner()
						.getIncludedDirectories()) {
					File foundFile = new File(fileSet.getDirectoryScanner()
							.getBasedir(), fileName);
					Vector<String> newTransfer = new Vector<String>(3);
					newTransfer.add(transfer.get(0));//PUT
					newTransfer.add(foundFile.getAbsolutePath());//src Dir
					if (getJobBean().isUniqueRemoteDir()) {
						String targetFilePath = transfer.get(2).replaceAll("\\\\", "/");
						String newTargetFilePath = targetFilePath
								+ (targetFilePath.endsWith("/") ? "design"
										: "/design")
								+ getJobBean().getDesignId() + "/";
						newTransfer.add(newTargetFilePath);
					} else {
						newTransfer.add(transfer.get(2));
					}
					newTransfer.add(transfer.get(3));
					expandedFtpFiles.add(newTransfer);
				}

			} else if (transfer.get(0).equals("GET")) {
				String wildCard = transfer.get(2);
				// The pattern's parent directory path is prefixed to each expanded name to form
				// the new row's remote path. The local side and transfer type are copied
				// unchanged.
				String[] remoteExpanded = ftpView.expand(wildCard);
				URLFile remoteDir = ftpView
						.getParentDirectory(new FTPRemoteFile(wildCard));
				if (remoteExpanded == null || remoteExpanded.length == 0) {
					logger.printLog(FILE_TX_WARNING + " - " + wildCard,
							FTPLogger.WARNING_EVENT);
				} else {
					for (String remoteFile : remoteExpanded) {
						Vector<String> newTransfer = new Vector<String>(3);
						newTransfer.add(transfer.get(0));
						newTransfer.add(transfer.get(1));
						newTransfer.add(remoteDir.getPath() + remoteFile);
						newTransfer.add(transfer.get(3));
						expandedFtpFiles.add(newTransfer);
					}

				}
			}
		}
		return expandedFtpFiles;
	}

	/**
	 * Falls back to "." when the path has no parent, so in the caller "data.csv" with id 7 becomes
	 * "./design7/data.csv".
	 */
	private String getParentPath(String filePath) {
		File file = new File(filePath);
		String parent = file.getParent();
		if (parent != null) {
			return parent;
		} else {
			return ".";
		}
	}

	/**
	 * Strips one trailing slash first, so "out/sub/" yields "sub" rather than an empty name.
	 */
	private String getFileName(String filePath) {
		if (filePath.endsWith("/")) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		return new File(filePath).getName();
	}

	/**
	 * Transfers run in the order of the expanded list, and the first failure ends the loop and
	 * propagates to start. An empty list, for example when every pattern matched nothing, is
	 * turned into an exception.
	 */
	private void runFTPTransfer() throws Exception {

		Vector<Vector<String>> expandedFtpFiles = expandWildCards();
		if (expandedFtpFiles.size() > 0) {

			for (Vector<String> transf : expandedFtpFiles) {
				if (transf.get(0).equals("GET")) {
					getFileFromFTP(transf);
				} else if (transf.get(0).equals("PUT")) {
					putFileToFTP(transf);
				}
			}
		} else {
			throw new Exception(NO_TRANSFERS_LABEL);
		}
	}

	/**
	 * Downloads one row. It prepares the channel, then resolves the local and remote targets
	 * through setTransferFiles. Binary mode is chosen only for the TRANSFER_BINARY label, and
	 * ASCII for anything else. The bean's file size is passed to the view along with the transfer.
	 */
	private void getFileFromFTP(Vector<String> transfer) throws Exception {
		ftpView.getChannel(false);
		boolean[] isFiles = setTransferFiles(transfer.get(1), transfer.get(2));
		ftpView.setIsLocalFile(isFiles[0]);
		ftpView.setIsRemoteFile(isFiles[1]);

		String transfType = transfer.get(3);
		int trasfTypeCode = (transfType
				.equals(FTPTransferFilesTable.TRANSFER_BINARY) ? FTP.BINARY_FILE_TYPE
				: FTP.ASCII_FILE_TYPE);
		ftpView.changeTransferType(trasfTypeCode);
		ftpView.transferFile(FTPFileSystemView.FTP_GET, localFile, remoteFile,
				getJobBean().getFileSize());
	}

	/**
	 * Same steps as getFileFromFTP, but with FTP_PUT, sending localFile to remoteFile.
	 */
	private void putFileToFTP(Vector<String> transfer) throws Exception {
		// Send a file to the server
		ftpView.getChannel(false);
		boolean[] isFiles = setTransferFiles(transfer.get(1), transfer.get(2));
		ftpView.setIsLocalFile(isFiles[0]);
		ftpView.setIsRemoteFile(isFiles[1]);

		String transfType = transfer.get(3);
		int trasfTypeCode = (transfType
				.equals(FTPTransferFilesTable.TRANSFER_BINARY) ? FTP.BINARY_FILE_TYPE
				: FTP.ASCII_FILE_TYPE);
		ftpView.changeTransferType(trasfTypeCode);
		ftpView.transferFile(FTPFileSystemView.FTP_PUT, localFile, remoteFile,
				getJobBean().getFileSize());
	}

	/**
	 * Returns {local is a file, remote is a file} and sets the localFile and remoteFile fields as
	 * a side effect. Remote names not starting with "/" are appended to the server home directory
	 * path. A path counts as a directory when it ends with a separator, or, for relative local
	 * names, when it is empty. Absolute paths are checked for existence first, and an existing
	 * entry's real kind wins.
	 */
	private boolean[] setTransferFiles(String localFileName,
			String remoteFileName) throws Exception {
		boolean isLocalFile = false, isRemoteFile = false;
		boolean[] isFiles = new boolean[2];

		if (remoteFileName.startsWith("/")) {
			// is a top-relative remote file
			remoteFile = new FTPRemoteFile("ftp", connectionInfo.getFtpUser(),
					connectionInfo.getHostName(), connectionInfo.getPort(),
					remoteFileName);
		} else {
			String myHome = ftpView.getHomeDirectory().getPath();
			remoteFile = new FTPRemoteFile("ftp", connectionInfo.getFtpUser(),
					connectionInfo.getHostName(), connectionInfo.getPort(),
					myHome + remoteFileName);

		}

		localFile = new File(localFileName);
		if (!localFile.isAbsolute()) {
			if (!localFileName.endsWith(File.separator)
					&& !localFileName.equals("")) {
				isLocalFile = true;
			} else {
				isLocalFile = false;
			}
			localFile = new File(jobDir, localFileName);
		} else {
			if (localFile.exists()) {
				isLocalFile = localFile.isFile();
			} else {
				if (localFileName.endsWith(File.separator)) {
					isLocalFile = false;
				} else {
					isLocalFile = true;
				}
			}
		}

		// Relative remote names are judged by the trailing slash alone, with no lookup on the
		// server.
		if (!remoteFileName.startsWith("/")) {
			if (remoteFileName.endsWith("/")) {
				isRemoteFile = false;
			} else {
				isRemoteFile = true;
			}
		} else {
			if (ftpView.exists(remoteFile)) {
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

	/**
	 * Aborts any running transfer, then ends the JVM with exit code -1, unless the job runs in
	 * fork mode, in the dispatcher's JVM.
	 */
	public void kill() {
		// Failures while aborting are logged as warnings and do not stop the kill message or the
		// exit that follow.
		try {
			if (ftpView != null) {
				if (ftpView.isConnected()) {
					ftpView.abort();
					ftpView.closeConnection();
				}
			}
		} catch (Exception e) {
			logger.printLog(e.getMessage(), FTPLogger.WARNING_EVENT);
		}
		if (logger != null) {
			logger.printLog(PROCESS_KILLED_LABEL, FTPLogger.ERROR_EVENT);
		}
		if (getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE) {
			System.exit(-1);
		}
	}

	public void dispose() {

	}

	/**
	 * Returns 0 on success. Any failure is written to the HTML log and as a stack trace to the
	 * stderr file, then rethrown. cleanUp runs either way, so the logger and the stderr writer are
	 * closed after a single start.
	 */
	public int start() throws Exception {
		try {
			initFTPConnection();
			runFTPTransfer();
			return 0;
		} catch (Exception ex) {
			logger.printError(ex.getMessage(), ex);
			ex.printStackTrace(logErrWriter);
			throw ex;
		} finally {
			cleanUp();
		}
	}

	/**
	 * Nulling the view lets a later kill find no view and skip the abort.
	 */
	private void cleanUp() {
		if (ftpView != null)
			ftpView.closeConnection();
		if (logger != null)
			logger.close();
		if (logErrWriter != null)
			logErrWriter.close();
		ftpView = null;
		connectionInfo = null;
		remoteFile = null;
		localFile = null;
	}

	public boolean isAlive() {
		return true;
	}

	/**
	 * Step 0 connects and logs in, step 1 lists the current directory and step 2 disconnects. Any
	 * other value throws IllegalArgumentException.
	 */
	public String performTest(int step) throws Exception {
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
	 * Opens a fresh FTPClient with a 15-second default timeout and builds a transcript of the
	 * server's replies. Success needs a connected socket and a positive completion reply, after
	 * which a login is tried. A refused login or a failed connect throws an exception whose
	 * message is the transcript followed by the localized failure text, so the caller sees the
	 * server's own replies.
	 */
	private String checkConnection() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		FTPConnectionInfo connectionInfo = getFTPConnectionInfo();
		ftpClient = new FTPClient();
		// Commons Net then skips checking that data connections come from the same host as the
		// control connection.
		ftpClient.setRemoteVerificationEnabled(false);
		ftpClient.setDefaultTimeout(15000);

		buffer.println(TRYING_TO_CONNECT + connectionInfo.getHostName() + ":"
				+ connectionInfo.getPort());

		ftpClient.connect(connectionInfo.getHostName(), connectionInfo
				.getPort());

		if (ftpClient.isConnected()
				&& FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			buffer.println(ftpClient.getReplyString());
			buffer.println(CONNECTION_OK);
			buffer.println(TRYING_TO_LOGGING + connectionInfo.getFtpUser()
					+ "@" + connectionInfo.getHostName());

			if (ftpClient.login(connectionInfo.getFtpUser(), connectionInfo
					.getPassword())) {
				buffer.println(ftpClient.getReplyString());				
				buffer.println(LOGIN_OK);
				return sw.toString();
			} else {
				buffer.println(ftpClient.getReplyString());
				throw new Exception(sw.toString() + AUTH_FAILED);
			}
			
		}
		//ERROR
		String[] lines = ftpClient.getReplyStrings();
		if (lines != null) {
			for (String line : lines) {
				buffer.println(line);
			}
		} else {
			buffer.println(ftpClient.getReplyString());
		}
		
		throw new Exception(sw.toString() + CONNECTION_FAILED);
	}
	
	/**
	 * Returns the LIST command's reply lines followed by one line per entry. Returns an empty
	 * string when step 0 has left no open connection.
	 */
	private String listFiles() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		if(ftpClient != null && ftpClient.isConnected()) {
			FTPFile[] files = ftpClient.listFiles();
			String[] lines = ftpClient.getReplyStrings();
			if (lines != null) {
				for (String line : lines) {
					buffer.println(line);
				}
			} else {
				buffer.println(ftpClient.getReplyString());
			}
			for(FTPFile file : files) {
				buffer.println(file.toString());
			}
		} 
		return sw.toString();
	}
	
	/**
	 * Returns the closed message only when a connection was open, and otherwise an empty string.
	 */
	private String disconnect() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		if(ftpClient != null && ftpClient.isConnected()) {
			ftpClient.disconnect();
			buffer.println(CONNECTION_CLOSED);
		} 
		return sw.toString();
	}
}
