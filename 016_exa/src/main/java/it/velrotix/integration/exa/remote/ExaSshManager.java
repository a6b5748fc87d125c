/*
 * Runs a job on a remote host over SSH and moves its files in both directions. The constructor
 * prepares a local log and an executable driver script. The caller then runs initConnection, the
 * put methods, executeJob, the get methods and cleanUp, in that order. Each step reads fields that
 * an earlier step set: connectionInfo, fileSystemView, the remote directories, remoteDriver,
 * remoteScript and remotePIDFile. Uploads and downloads go through fileSystemView, while commands
 * run on exec channels of the shared JSch session. killJob stops a running job by calling the same
 * remote driver with a different action.
 */
package it.velrotix.integration.exa.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.exa.job.ExaJobBean;
import it.velrotix.integration.exa.props.ExaPort;
import it.velrotix.integration.exa.util.ExaConnectionInfo;
import it.velrotix.integration.exa.util.ExaFile;
import it.velrotix.integration.exa.util.ExaFileSystemView;
import it.velrotix.integration.exa.util.ExaLogger;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;

/**
 * This class is responsible of the communication with the remote host and
 * for the job execution
 */
public class ExaSshManager {

	private static final String CHANGE_ACCESS_PERMISSIONS_ERROR = ExaNodeManager.getString("exa.error.change.permissions");
	private static final String HOSTNAME_NOT_DEFINED_ERROR = ExaNodeManager.getString("exa.error.ssh.missing.hostname");
	private static final String NO_DRIVER_FOR_SCRIPT_ERROR = ExaNodeManager.getString("exa.error.ssh.no.driver");
	private static final String PROCESS_KILLED_LABEL = ExaNodeManager.getString("exa.message.error.process_killed");
	private static final String LAUNCHING_SCRIPT = ExaNodeManager.getString("exa.label.ssh.launching.script");

	/**
	 * Classpath resource name of the driver script; createDriver copies it into a local temporary
	 * file.
	 */
	private static final String SSH_DRIVER = ExaNodeManager.getString("exa.unix.ssh.driver");
	private static final String DRIVER_PREFIX = ExaNodeManager.getString("exa.job.ssh.driver.name.prefix");
	private static final String DRIVER_SUFFIX = ExaNodeManager.getString("exa.job.ssh.driver.name.suffix");
	private static final String SFTP_PROTOCOL = "sftp";
	private static final String SHELL_COMMAND = "sh";
	/**
	 * Name of the file, under the remote temp directory, that executeJob passes to the driver and
	 * killJob later passes back to it.
	 */
	private static final String SSH_SHELL_PID = "exasshdriver.pid";
	private static final String CSV_FILE_EXTENSION = '.' + ExportConstants.CSV_FORMAT.getExtension();

	private static final String PROC_FOLDER = "proc";
	private static final String TEMP_FOLDER = "temp";

	private final ExaJobBean bean;

	private final File jobDir;

	/**
	 * Built by initConnection and cleared by cleanUp, so every transfer or remote-path method must
	 * run between those two calls.
	 */
	private ExaConnectionInfo connectionInfo;
	
	private ExaFileSystemView fileSystemView;

	private ExaLogger exaLogger;
	private Session session;

	private ExaFile remoteDriver;
	private ExaFile remoteProcDir;
	private ExaFile remoteTempDir;
	private ExaFile remoteScript;
	private ExaFile remotePIDFile;

	/**
	 * Holds the exit status of the last executeJob run; it stays 0 until executeJob completes.
	 */
	private int sshExitStatus;

	private File localDriver;

	/**
	 * Accumulates every name given to putInputFiles across calls, and may contain duplicates.
	 */
	private ArrayList<String> remoteInputFiles;

	private HashSet<String> outputFiles;

	private static final Logger LOGGER = Logger.getLogger(ExaSshManager.class.getName());

	/**
	 * Failures to open the log or build the driver are only logged, leaving exaLogger or
	 * localDriver null; later code checks exaLogger for null, but putDriver reads
	 * localDriver.getName() directly.
	 */
	public ExaSshManager(final ExaJobBean bean, final File jobDir, final File jobLogDir) {
		this.bean = bean;
		this.jobDir = jobDir;

		try {
			final File logFile = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
			exaLogger = new ExaLogger(logFile, this.bean.getJobName(), this.bean.getDesignId(), ExaLogger.WARN);
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		try {
			localDriver = createDriver();
		} catch (final IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		remoteInputFiles = new ArrayList<String>();
		outputFiles = new HashSet<String>();
	}

	/**
	 * The resource is written with Unix line endings so the remote sh can run it, and it is made
	 * executable for the owner only. A failed setExecutable throws inside the try, so it is
	 * wrapped like a copy failure and the temporary file is deleted before rethrowing.
	 */
	private File createDriver() throws IOException {
		File driver = File.createTempFile(DRIVER_PREFIX, DRIVER_SUFFIX, IOUtils.getSystemIOTmp());
		try {
			IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(SSH_DRIVER), driver, LineSeparator.UNIX.getSeparator());
			final boolean result = driver.setExecutable(true, true);
			if (!result) {
				throw new IOException(CHANGE_ACCESS_PERMISSIONS_ERROR + ": " + driver.getAbsolutePath());
			}
			return driver;
		} catch (IOException e) {
			driver.delete();
			throw new IOException(NO_DRIVER_FOR_SCRIPT_ERROR + ": " + driver.getAbsolutePath(), e);
		}
	}

	/**
	 * Must run before any put, execute or get method, because it sets the session, fileSystemView
	 * and the remote proc and temp directories they build paths from.
	 */
	protected void initConnection() throws Exception {

		connectionInfo = getExaSSHConnectionInfo();
		fileSystemView = new ExaFileSystemView(connectionInfo);
		fileSystemView.setHtmlLogger(exaLogger);

		JSch jsch = new JSch();

		Hashtable<String, String> additionalConfig = new Hashtable<String, String>();
		JSch.setConfig(additionalConfig);
		JSch.setLogger(exaLogger);

		// A key file is registered only when one is set, which happens for the KEYFILE auth type;
		// with PASSWD, authentication goes through connectionInfo as the session's UserInfo.
		if (connectionInfo.getKeyFile() != null) {
			jsch.addIdentity(connectionInfo.getKeyFile().getCanonicalPath(), connectionInfo.getPassphrase());
		}

		session = jsch.getSession(connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort());

		session.setUserInfo(connectionInfo);

		if (bean.isXForwarding()) {
			// An empty X11 host leaves JSch's default host in place, and a cookie is applied only
			// when it is exactly 32 characters long; otherwise JSch's own cookie is used.
			if (!bean.getX11Host().isEmpty()) {
				session.setX11Host(bean.getX11Host());
			}
			session.setX11Port(bean.getX11Port());
			if (bean.getX11Cookie().length() == 32) {
				session.setX11Cookie(bean.getX11Cookie());
			}
		}

		session.connect();

		// Check if temporary dirs exist, otherwise create these
		remoteProcDir = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), bean.getRemoteDirName()
				+ PROC_FOLDER);
		remoteTempDir = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), bean.getRemoteDirName()
				+ TEMP_FOLDER);

		remoteProcDir = fileSystemView.mkTempDir(remoteProcDir);
		remoteTempDir = fileSystemView.mkTempDir(remoteTempDir);

	}

	/**
	 * Only the first configured address is used. With the PASSWD auth type, the stored password is
	 * Base64-decoded and then decrypted. With KEYFILE, the passphrase goes through the same steps
	 * only when it is non-empty. Any other auth type sets only host, port and user. With no
	 * address at all, it throws IllegalArgumentException.
	 */
	private ExaConnectionInfo getExaSSHConnectionInfo() throws Exception {
		final ExaConnectionInfo connectionInfo = new ExaConnectionInfo();
		final InternetAddress[] addresses = bean.getHostname();
		if ((addresses != null) && (addresses.length > 0)) {
			connectionInfo.setHostName(addresses[0].getAddress());
			connectionInfo.setPort(bean.getPortNumber());
			connectionInfo.setSshUser(bean.getSshUsername());

			if ("PASSWD".equals(bean.getAuthType())) {
				final String password = new String(VelrotixPassport.decrypt(Base64.decode(bean.getPassword())));
				connectionInfo.setPassword(password);
			} else if ("KEYFILE".equals(bean.getAuthType())) {
				if ((bean.getPassphrase() != null) && !bean.getPassphrase().isEmpty()) {
					final String passPhrase = new String(VelrotixPassport.decrypt(Base64.decode(bean.getPassphrase())));
					connectionInfo.setPassPhrase(passPhrase);
				}
				connectionInfo.setKeyFile(bean.getKeyfile());
			}
			return connectionInfo;
		}
		throw new IllegalArgumentException(HOSTNAME_NOT_DEFINED_ERROR);
	}

	/**
	 * Uploads the driver under the same file name it has locally, into the remote temp directory.
	 */
	protected void putDriver() throws Exception {
		remoteDriver = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), remoteTempDir.getPath() + "/"
				+ localDriver.getName());
		putFile(localDriver, remoteDriver);
	}

	protected void putScript(final File localScript) throws Exception {
		remoteScript = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), remoteTempDir.getPath() + "/"
				+ localScript.getName());
		putFile(localScript, remoteScript);
	}

	/**
	 * Each name is relative; it is resolved against jobDir locally and against the remote proc
	 * directory remotely. For example, "data\in.csv" on Windows becomes "<procDir>/data/in.csv".
	 */
	protected void putInputFiles(final ArrayList<String> fileNames) throws Exception {
		remoteInputFiles.addAll(fileNames);

		for (final String fileName : fileNames) {
			// Remote paths always use '/' as separator
			final String normalizedFilePath = fileName.replace(File.separatorChar, '/');
			final ExaFile remoteFile = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), remoteProcDir.getPath()
					+ "/" + normalizedFilePath);

			final File localFile = new File(jobDir, fileName);

			putFile(localFile, remoteFile);
		}
	}

	/**
	 * Needs putDriver and putScript to have run first, since it reads remoteDriver and
	 * remoteScript. The command has the form sh "<driver>" execute_job "<script>" "<pidFile>"
	 * "<procDir>", with each path quoted so spaces survive. It blocks until the remote command
	 * ends.
	 */
	protected void executeJob() throws Exception {
		// Execute driver on remote system
		if (exaLogger != null) {
			exaLogger.printLog(LAUNCHING_SCRIPT + ' ' + remoteScript.getPath(), ExaLogger.EXECUTION_EVENT);
		}

		// Declare PID file
		remotePIDFile = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), remoteTempDir.getPath() + "/"
				+ SSH_SHELL_PID);

		final StringBuilder command = new StringBuilder();
		command.append(SHELL_COMMAND);
		command.append(' ');

		command.append('"').append(remoteDriver.getPath()).append('"');
		command.append(' ');

		command.append("execute_job");
		command.append(' ');

		command.append('"').append(remoteScript.getPath()).append('"');
		command.append(' ');

		command.append('"').append(remotePIDFile.getPath()).append('"');
		command.append(' ');

		command.append('"').append(remoteProcDir.getPath()).append('"');

		sshExitStatus = execute(command.toString());
	}

	/**
	 * Each name is expanded with expandPattern under the proc directory. Each result is stored
	 * locally at its path relative to that directory, so for proc "/r/proc" the result
	 * "/r/proc/sub/a.csv" lands at jobDir/sub/a.csv.
	 */
	protected void getRemoteFilesByName(final Collection<String> fileNames) throws Exception {
		// get files from the EXA node
		for (final String remoteFileName : fileNames) {
			for (final String fileName : expandPattern(remoteProcDir.getPath() + "/" + remoteFileName)) {
				final String relativePath = fileName.substring(remoteProcDir.getPath().length() + 1);
				final File localFile = new File(jobDir, relativePath);
				final ExaFile remoteFile = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), fileName);
				getFile(localFile, remoteFile);
			}
		}
	}

	/**
	 * Lists the whole proc tree and downloads each file whose name ends with any of the given
	 * extensions. The break stops a file matching two extensions from being downloaded twice.
	 */
	protected void getRemoteFilesByExtension(final String[] fileExtensions) throws Exception {
		// get files from the EXA node
		for (final String fileName : expandPattern(remoteProcDir.getPath() + "/")) {					
			for (String extension : fileExtensions) {
				if (fileName.endsWith(extension)) {
					final String relativePath = fileName.substring(remoteProcDir.getPath().length() + 1);
					final File localFile = new File(jobDir, relativePath);
					final ExaFile remoteFile = new ExaFile(SFTP_PROTOCOL, connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(), fileName);
					getFile(localFile, remoteFile);
					break;
				}
			}
		}
	}

	/**
	 * Each port name must contain a dot, because the text after the first dot names the file;
	 * "out.result" gives "result" plus the CSV extension. The result is added to the shared
	 * outputFiles set, so repeated calls only add names, and duplicates collapse.
	 */
	protected HashSet<String> extractCSVOutputFilesFromPorts() {
		final HashMap<DataPort, Object> outputPorts = bean.getOutputPorts();

		for (final DataPort port : outputPorts.keySet()) {

			// Every output port is assumed to be an ExaPort; any other DataPort type causes a
			// ClassCastException.
			final ExaPort exaPort = (ExaPort) port;
			final String[] nameParts = exaPort.getName().split("\\.");
			final String fileName = nameParts[1] + CSV_FILE_EXTENSION;

			outputFiles.add(fileName);
		}

		return outputFiles;
	}

	/**
	 * Uploads a local file to the remote host
	 * 
	 * @param localFile
	 *            Local file
	 * @param remoteFile
	 *            Remote File
	 * @throws Exception
	 */
	private void putFile(final File localFile, final ExaFile remoteFile) throws Exception {
		setTransferFiles(ExaFileSystemView.SFTP_PUT, localFile, remoteFile);
	}

	/**
	 * Sets the files to be transferred and starts the transfer operation.<br>
	 * 
	 * @param transferType
	 *            PUT Or GET operation
	 * @param localFile
	 *            Local file
	 * @param remoteFile
	 *            Remote File
	 * @throws Exception
	 */
	private void setTransferFiles(final int transferType, final File localFile, final ExaFile remoteFile) throws Exception {
		// Tells the transfer whether each side is a single file or a directory. An existing path
		// reports its real type. A missing path counts as a directory only when it ends with a
		// separator; for example, a missing "out/" is a directory and a missing "out.csv" is a
		// file.
		fileSystemView.setIsLocalFile(false);
		fileSystemView.setIsRemoteFile(false);

		if (localFile.exists()) {
			fileSystemView.setIsLocalFile(localFile.isFile());
		} else if (localFile.getAbsolutePath().endsWith(File.separator)) {
			fileSystemView.setIsLocalFile(false);
		} else {
			fileSystemView.setIsLocalFile(true);
		}

		if (fileSystemView.exists(remoteFile)) {
			fileSystemView.setIsRemoteFile(!remoteFile.isDir());
		} else if (remoteFile.getPath().endsWith("/")) {
			fileSystemView.setIsRemoteFile(false);
		} else {
			fileSystemView.setIsRemoteFile(true);
		}

		fileSystemView.transferFile(transferType, localFile, remoteFile, 0L);

	}

	/**
	 * Runs a command on the remote host, logging its output, and waits for it
	 * to finish
	 * 
	 * @param cmd
	 *            Command to run
	 * @return Exit status of the command
	 * @throws Exception
	 */
	private int execute(final String cmd) throws Exception {
		// Polls every 100 ms and reads at most one line from each stream per pass. The loop keeps
		// going after the channel closes until both readers are drained, so trailing output is
		// still logged. An interrupt is logged and polling goes on.
		final ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(cmd);

		channel.setXForwarding(bean.isXForwarding());

		final BufferedReader outLogReader = new BufferedReader(new InputStreamReader(channel.getInputStream()));

		final BufferedReader errLogReader = new BufferedReader(new InputStreamReader(channel.getErrStream()));
		channel.connect();

		try {
			while (!channel.isClosed() || outLogReader.ready() || errLogReader.ready()) {
				try {
					Thread.sleep(100);
					if (outLogReader.ready()) {
						final String outLine = outLogReader.readLine();
						if (exaLogger != null) {
							exaLogger.printLog(outLine, ExaLogger.EXECUTION_EVENT);
						}
					}
					if (errLogReader.ready()) {
						final String errLine = errLogReader.readLine();
						if (exaLogger != null) {
							exaLogger.printLog(errLine, ExaLogger.ERROR_EVENT);
						}
					}
				} catch (final InterruptedException ex) {
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			// The exit status is read only after the channel has closed, which the loop condition
			// ensures.
			return channel.getExitStatus();
		} finally {
			channel.disconnect();
			IOUtils.safeClose(outLogReader);
			IOUtils.safeClose(errLogReader);
		}
	}

	/**
	 * Downloads a remote file to the local host
	 * 
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	private void getFile(final File localFile, final ExaFile remoteFile) throws Exception {
		setTransferFiles(ExaFileSystemView.SFTP_GET, localFile, remoteFile);
	}

	/**
	 * Expand the path pattern into a list of file names
	 * 
	 * @param path
	 *            Remote path pattern
	 * @return List of file names
	 * @throws Exception
	 *             Exception
	 */
	private List<String> expandPattern(final String path) throws Exception {
		// When path is not a directory, its parent is taken from the last '/', so "/x" gives "/"
		// rather than an empty string. Subdirectories other than "." and ".." are recursed into,
		// so the result lists plain files only, each as dir + "/" + name.
		String dir;
		if (fileSystemView.isDir(path)) {
			dir = path;
		} else {
			final int idx = path.lastIndexOf('/');
			dir = path.substring(0, ((idx == 0) ? 1 : idx));
		}
		final Vector<ChannelSftp.LsEntry> remoteFilesExpanded = fileSystemView.ls(path);
		final List<String> transfer = new ArrayList<String>();
		for (final ChannelSftp.LsEntry lsFile : remoteFilesExpanded) {
			final SftpATTRS attrs = lsFile.getAttrs();
			if (attrs.isDir()) {
				if (!lsFile.getFilename().equals(".") && !lsFile.getFilename().equals("..")) {
					transfer.addAll(expandPattern(dir + "/" + lsFile.getFilename()));
				}
			} else {
				transfer.add(dir + "/" + lsFile.getFilename());
			}
		}
		return transfer;
	}

	/**
	 * Closes the SSH session and file connection, closes the log and deletes the local driver. It
	 * then clears the connection state, so initConnection must run again before any further
	 * transfer or command. remoteDriver, localDriver and the file lists are not cleared.
	 */
	protected void cleanUp() {

		// Close connection
		if ((session != null) && session.isConnected()) {
			session.disconnect();
		}

		if ((fileSystemView != null) && fileSystemView.isConnected()) {
			fileSystemView.closeConnection();
		}

		if (exaLogger != null) {
			exaLogger.closeLogFile();
		}

		if (localDriver != null) {
			localDriver.delete();
		}

		session = null;
		fileSystemView = null;
		exaLogger = null;
		connectionInfo = null;
		remoteProcDir = null;
		remoteTempDir = null;
		remoteScript = null;
		remotePIDFile = null;

	}

	/**
	 * First aborts any transfer in progress and disconnects its SFTP channel, then asks the remote
	 * driver to kill the process recorded in the PID file. Each stage catches its own exceptions
	 * and logs them as warnings, so a failure in one does not skip the other. The killed message
	 * is logged in every case.
	 */
	protected void killJob() {

		try {

			fileSystemView.abort();
			if ((fileSystemView.getChannel(false) != null) && fileSystemView.getChannel(false).isConnected()) {
				fileSystemView.getChannel(false).disconnect();
			}
		} catch (final Exception e) {
			if (exaLogger != null) {
				exaLogger.printLog(e.getMessage(), ExaLogger.WARNING_EVENT);
			}
		}

		// Reads remoteDriver and remotePIDFile, which are set only by putDriver and executeJob; if
		// either is still null, the resulting exception is caught and logged here.
		try {

			final StringBuilder command = new StringBuilder();
			command.append(SHELL_COMMAND);
			command.append(' ');

			command.append('"').append(remoteDriver.getPath()).append('"');
			command.append(' ');

			command.append("kill_job");
			command.append(' ');

			command.append('"').append(remotePIDFile.getPath()).append('"');

			execute(command.toString());

		} catch (final Exception e) {
			if (exaLogger != null) {
				exaLogger.printLog(e.getMessage(), ExaLogger.WARNING_EVENT);
			}
		}

		if (exaLogger != null) {
			exaLogger.printLog(PROCESS_KILLED_LABEL, ExaLogger.ERROR_EVENT);
		}
	}

	protected int getExitStatus() {
		return sshExitStatus;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up here.
	 */
	public ArrayList<String> getRemoteInputFiles() {
		return remoteInputFiles;
	}

	public HashSet<String> getOutputFiles() {
		return outputFiles;
	}
	
}
