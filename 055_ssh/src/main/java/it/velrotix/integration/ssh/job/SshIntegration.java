/*
 * Runs a user script on a remote host over SSH as a workflow job step. init writes a driver script
 * from a classpath resource to a local temp file, and setup opens the local log files. start then
 * connects and uploads the driver, the script, an environment file of exported input variables and
 * the requested input files. It runs the driver over an exec channel, then downloads the remote
 * stdout/stderr, the requested output files and a properties file whose entries become output port
 * values. The remote directories, SshFile handles and session are instance fields filled in by
 * that sequence and cleared by cleanUp, so kill depends on remoteDriver and remotePIDFile being
 * set earlier in the run; performTest is a separate connect/list/disconnect check with its own
 * sess and channel fields.
 */
package it.velrotix.integration.ssh.job;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.ssh.util.SshConnectionInfo;
import it.velrotix.integration.ssh.util.SshFile;
import it.velrotix.integration.ssh.util.SshFileSystemView;
import it.velrotix.integration.ssh.util.SshLogger;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * The per-run fields below are filled in step by step during start and set back to null by cleanUp
 * in its finally block, so they only hold values between initConnection and the end of start.
 */
@SuppressWarnings("serial")
public class SshIntegration extends IntegrationJob<SshJobBean> {

	/**
	 * Messages are read once from SshNodeManager keys; NO_INPUT_VALUE, NO_OUTPUT_VALUE and
	 * FILE_NOT_FOUND are used as String.format patterns with one argument, the two UNSUPPORTED_
	 * patterns with the port name and the value type name.
	 */
	private static final String NO_INPUT_VALUE = SshNodeManager.getString("ssh.error.no.input.value");

	private static final String UNSUPPORTED_INPUT_VALUE = SshNodeManager.getString("ssh.error.unsupported.input.value");

	private static final String UNSUPPORTED_OUTPUT_VALUE = SshNodeManager.getString("ssh.error.unsupported.output.value");

	private static final String NO_DRIVER_FOR_SCRIPT = SshNodeManager.getString("ssh.error.no.driver");

	private static final String FILE_NOT_FOUND = SshNodeManager.getString("ssh.error.file.not.found");

	private static final String NO_OUTPUT_VALUE = SshNodeManager.getString("ssh.error.no.output.value");

	private static final String ERROR_OUT_VALUES = SshNodeManager.getString("ssh.error.server.out.values");

	private static final String HOSTNAME_NOT_DEFINED = SshNodeManager.getString("ssh.error.missing.hostname");

	/**
	 * Prefixed to the remote script path in the execution log.
	 */
	private static final String LAUNCHING_SCRIPT = SshNodeManager.getString("ssh.message.launching.script");

	private static final String PROCESS_KILLED_LABEL = SshNodeManager.getString("ssh.message.error.process_killed");

	/**
	 * Labels for the log links that point to the downloaded stdout, stderr and output-properties
	 * files.
	 */
	private static final String REMOTE_STD_OUT_FILE_LABEL = SshNodeManager.getString("ssh.message.remote.stdout.label");

	private static final String REMOTE_STD_ERR_FILE_LABEL = SshNodeManager.getString("ssh.message.remote.stderr.label");

	private static final String REMOTE_ENV_OUT_FILE_LABEL = SshNodeManager.getString("ssh.message.remote.env.output.label");

	// prefix and suffix for createTempFile
	private static final String INPUT_VARS_FILE_PREFIX = SshNodeManager.getString("ssh.input.variables.file.prefix");
	private static final String INPUT_VARS_FILE_SUFFIX = SshNodeManager.getString("ssh.input.variables.file.suffix");

	//  impostazioni generali del toolkit
	private static final String DRIVER_PREFIX = SshNodeManager.getString("ssh.job.driver.name.prefix");
	private static final String DRIVER_SUFFIX = SshNodeManager.getString("ssh.job.driver.name.suffix");

	// risorsa del driver da eseguire sul server remoto
	private static final String DRIVER = SshNodeManager.getString("ssh.job.driver");

	/**
	 * First word of every remote command line, followed by the quoted driver path and an action
	 * name (execute_job or kill_job).
	 */
	private static final String SSH_SHELL_LABEL = SshNodeManager.getString("ssh.job.shell");

	// in questo file viene salvato il pid della shell
	private static final String SSH_SHELL_PID = SshNodeManager.getString("ssh.job.driver.pid");

	/**
	 * Messages written only by the performTest steps into their returned text.
	 */
	private static final String CONNECTION_FAILED = SshNodeManager.getString("ssh.message.connectionfailed");

	private static final String TRYING_TO_CONNECT = SshNodeManager.getString("ssh.message.trying.connect");

	private static final String AUTH_FAILED = SshNodeManager.getString("ssh.message.authentication.failed");

	private static final String CONNECTION_OK = SshNodeManager.getString("ssh.message.connection.ok");

	private static final String CONNECTION_CLOSED = SshNodeManager.getString("ssh.message.connection.closed");

	private static final String TRYING_TO_LOGGING = SshNodeManager.getString("ssh.message.trying.logging");

	private static final String LOGIN_OK = SshNodeManager.getString("ssh.message.login.ok");

	/**
	 * Contiene i nomi dei files di log dell'applicazione remota
	 */
	private static final String REMOTE_STDOUT_FILENAME = SshNodeManager.getString("ssh.appl.remote.logout.name");
	/**
	 * Used both as names of the remote output files in the remote temp dir and as names of their
	 * local copies in jobLogDir.
	 */
	private static final String REMOTE_STDERR_FILENAME = SshNodeManager.getString("ssh.appl.remote.logerr.name");

	/**
	 * Local directory for the remote stdout/stderr copies and the job's own log files.
	 */
	private File jobLogDir;

	/**
	 * Local base directory: input files are matched under it, and output files and the
	 * output-properties file are written into it.
	 */
	private File jobDir;

	/**
	 * Opened with autoflush; receives the stack trace of any exception thrown out of start.
	 */
	private PrintWriter logErrWriter;

	private SshLogger logger;

	private SshFileSystemView sshView;

	private SshConnectionInfo connectionInfo;

	/**
	 * Session used for the exec channels of execute; file transfers go through sshView, which
	 * cleanUp closes separately.
	 */
	private Session session;

	// path locali per drive e file di input
	private File localDriver;
	/**
	 * Local env file, deleted in cleanUp once the run ends.
	 */
	private File localInputEnv;

	// directory e file remoti per esecuzione job
	private SshFile remoteProcDir;
	/**
	 * Remote working directory passed to the driver: input files are uploaded here and output
	 * files and values are read from here.
	 */
	private SshFile remoteTempDir;
	/**
	 * Remote copies of the script, driver and env file, plus the pid/stdout/stderr paths the
	 * driver writes; all sit in remoteTempDir.
	 */
	private SshFile remoteScript;
	private SshFile remoteDriver;
	private SshFile remoteInputEnv;
	private SshFile remotePIDFile;
	private SshFile remoteStdOutFile;
	private SshFile remoteStdErrFile;

	/**
	 * Holds -99 from setup until executeScript stores the remote exit status; start returns it.
	 */
	private int exitValue;

	@Override
	public void init() throws Exception {
		createTempDir();
		localDriver = createDriver();
	}

	@Override
	public void setup() throws Exception {
		// Both directories come from the job bean and pass through resolve before use.
		jobDir = resolve(getJobBean().getJobDir());
		jobLogDir = resolve(getJobBean().getJobLogDir());
		final File logFile = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
		final File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);
		logger = new SshLogger(logFile, getJobBean().getJobName(), getJobBean().getDesignId(), getJobBean().getVerboseType());
		// Sentinel returned by getExitStatus if executeScript never assigns a real status.
		exitValue = -99;
	}

	/**
	 * Builds connection settings from the bean: the host comes from the first configured address
	 * only, and credentials depend on the auth type; with neither "PASSWD" nor "KEYFILE" no
	 * password or key is set.
	 */
	private SshConnectionInfo getSshConnectionInfo() throws Exception {

		final SshConnectionInfo connectionInfo = new SshConnectionInfo();
		final InternetAddress[] addresses = getJobBean().getHostName();
		if (addresses != null && addresses.length > 0) {
			// Any further addresses in the array are ignored.
			connectionInfo.setHostName(addresses[0].getAddress());
			connectionInfo.setPort(getJobBean().getPort());
			connectionInfo.setSshUser(getJobBean().getSshUser());

			if (getJobBean().getAuthType().equals("PASSWD")) {
				// The stored password is Base64 text of an encrypted value: it is decoded,
				// decrypted and turned into a String with the platform charset.
				final String password = new String(VelrotixPassport.decrypt(Base64.decode(getJobBean().getPassword())));
				connectionInfo.setPassword(password);

			} else if (getJobBean().getAuthType().equals("KEYFILE")) {

				// The passphrase is optional; null or empty leaves it unset on connectionInfo.
				if (getJobBean().getPassPhrase() != null && !getJobBean().getPassPhrase().isEmpty()) {
					final String passPhrase = new String(VelrotixPassport.decrypt(Base64.decode(getJobBean().getPassPhrase())));
					connectionInfo.setPassPhrase(passPhrase);
				}
				connectionInfo.setKeyFile(resolve(getJobBean().getKeyFile()));
			}
			return connectionInfo;
		}
		throw new IllegalArgumentException(HOSTNAME_NOT_DEFINED);
	}

	/**
	 * crea la connessione ssh instanziando sshView che sara' il file system su cui si agisce
	 * 
	 * @throws Exception
	 */
	private void initConnection() throws Exception {

		// Throws IllegalArgumentException before anything is opened when no host address is
		// configured.
		connectionInfo = getSshConnectionInfo();

		sshView = new SshFileSystemView(connectionInfo);
		sshView.setHtmlLogger(logger);
		final JSch jsch = new JSch();

		final Hashtable<String, String> additionalConfig = new Hashtable<String, String>();
		// JSch config and logger are static, so these calls apply to every JSch session in the
		// JVM, not only this one.
		JSch.setConfig(additionalConfig);
		JSch.setLogger(logger);

		// A key identity is added only for key-file auth; the passphrase may be null.
		if (connectionInfo.getKeyFile() != null) {
			jsch.addIdentity(connectionInfo.getKeyFile().getCanonicalPath(), connectionInfo.getPassphrase());
		}

		session = jsch.getSession(connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort());
		// connectionInfo is set as the session's UserInfo, so JSch asks it for the password or
		// passphrase during connect.
		session.setUserInfo(connectionInfo);

		if (getJobBean().isXForwarding()) {
			// An empty X11 host keeps the JSch default; only a 32-character cookie is applied, any
			// other length keeps the default cookie.
			if (!getJobBean().getX11Host().isEmpty()) {
				session.setX11Host(getJobBean().getX11Host());
			}
			session.setX11Port(getJobBean().getX11Port());
			if (getJobBean().getX11Cookie().length() == 32) {
				session.setX11Cookie(getJobBean().getX11Cookie());
			}
		}

		session.connect();

		// creo le directory remote per proc e per temp (the remote dir name ends with "/")
		remoteProcDir = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        getJobBean().getRemoteDirName() + "proc");
		// Both paths are the bean's remote dir name with "proc" or "temp" appended directly, so
		// that name must end with "/".
		remoteTempDir = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        getJobBean().getRemoteDirName() + "temp");

		// The handles returned by mkTempDir replace the requested ones, and every later remote
		// path in this run is built from them.
		remoteProcDir = sshView.mkTempDir(remoteProcDir);
		remoteTempDir = sshView.mkTempDir(remoteTempDir);
	}

	/**
	 * Wrapper per sshView.Get
	 * 
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	private void getFile(File localFile, SshFile remoteFile) throws Exception {

		setTransferFiles(SshFileSystemView.SFTP_GET, localFile, remoteFile);
	}

	/**
	 * Wrapper per sshView.Put
	 * 
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	private void putFile(File localFile, SshFile remoteFile) throws Exception {

		setTransferFiles(SshFileSystemView.SFTP_PUT, localFile, remoteFile);
	}

	/**
	 * Invoca la funzione per il trasferimento file su sshView
	 * 
	 * @param mode
	 *            : SFTP_GET oppure SFTP_PUT
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	private void setTransferFiles(int mode, File localFile, SshFile remoteFile) throws Exception {

		// Both flags are reset first so a value from the previous transfer cannot carry over.
		sshView.setIsLocalFile(false);
		sshView.setIsRemoteFile(false);

		// An existing path is a file only if isFile is true; a missing one counts as a directory
		// only when it ends with the separator, e.g. "out/" is a directory and "out/a.txt" a file.
		if (localFile.exists()) {
			// se esiste il path del file
			sshView.setIsLocalFile(localFile.isFile());
		} else {
			// se non esiste....
			if (localFile.getAbsolutePath().endsWith(File.separator)) {
				// ... ma termina con il separatore e' una directory
				sshView.setIsLocalFile(false);
			} else {
				// ... altrimenti e' un file
				sshView.setIsLocalFile(true);
			}
		}

		// The same rule for the remote side, using "/" as the separator.
		if (sshView.exists(remoteFile)) {
			sshView.setIsRemoteFile(!remoteFile.isDir());
		} else {
			if (remoteFile.getPath().endsWith("/")) {
				sshView.setIsRemoteFile(false);
			} else {
				sshView.setIsRemoteFile(true);
			}
		}
		// The transfer itself is done by sshView with the size value from the job bean.
		sshView.transferFile(mode, localFile, remoteFile, getJobBean().getFileSize());

	}

	@Override
	public void kill() {

		// killa la sessione
		try {
			// Any transfer in progress is aborted and the sftp channel closed first; failures are
			// only logged as warnings so the remote kill is still tried.
			sshView.abort();
			if (sshView.getChannel(false) != null && sshView.getChannel(false).isConnected()) {
				sshView.getChannel(false).disconnect();
			}
		} catch (Exception e) {
			logger.printLog(e.getMessage(), SshLogger.WARNING_EVENT);
		}

		// killa il job
		try {
			// Builds: shell "driver" kill_job "pidfile", reusing the pid file the driver was given
			// by executeScript, and runs it on the same session.
			final StringBuffer command = new StringBuffer();
			command.append(SSH_SHELL_LABEL).append(' ');
			command.append('"' + remoteDriver.getPath() + '"').append(' ');
			command.append("kill_job").append(' ');
			command.append('"' + remotePIDFile.getPath() + '"');

			execute(command.toString());
		} catch (Exception e) {
			logger.printLog(e.getMessage(), SshLogger.WARNING_EVENT);
		}

		// logger may already be null if cleanUp has run.
		if (logger != null) {
			logger.printLog(PROCESS_KILLED_LABEL, SshLogger.ERROR_EVENT);
		}
	}

	@Override
	public void dispose() {

		// Removes the local driver made in init; cleanUp leaves it in place.
		localDriver.delete();
	}

	public int start() throws Exception {

		// The order matters: initConnection creates the remote dirs used by every upload,
		// executeScript needs the driver, script and env file already uploaded, and the
		// stdout/stderr downloads use handles set by executeScript.
		try {
			initConnection();
			putDriver();
			putScript();
			putInputEnvFile();

			putInputFiles();
			executeScript();

			getStdOutFile();
			getStdErrFile();

			getOutputFiles();
			getOutputValues();

			// A non-zero remote exit status is returned, not thrown; only exceptions fail the step
			// here.
			return getExitStatus();

		} catch (final Exception ex) {
			// The error is logged to both the HTML log and the stderr file, then rethrown
			// unchanged.
			logger.printError(ex.getMessage(), ex);
			ex.printStackTrace(logErrWriter);
			throw ex;

		} finally {
			cleanUp();
		}

	}

	private void cleanUp() {

		// Each resource is null-checked because start may fail at any step before it was created.
		if (localInputEnv != null) {
			localInputEnv.delete();
		}
		if (session != null && session.isConnected()) {
			session.disconnect();
		}
		if (sshView != null && sshView.isConnected()) {
			sshView.closeConnection();
		}

		if (logger != null) {
			logger.closeLogFile();
		}

		if (logErrWriter != null) {
			logErrWriter.close();
		}

		// Clearing the fields drops the references of the finished run.
		jobLogDir = null;
		jobDir = null;
		logErrWriter = null;
		logger = null;
		sshView = null;
		session = null;

		connectionInfo = null;

		remoteProcDir = null;
		remoteTempDir = null;
		remoteScript = null;
		remoteDriver = null;
		remoteInputEnv = null;
		remotePIDFile = null;
		remoteStdOutFile = null;
		remoteStdErrFile = null;
	}

	/**
	 * Returns true if the job agent is still working.
	 * 
	 * @return always true
	 */
	public boolean isAlive() {
		// TODO implementare isAlive
		return true;
	}

	/**
	 * Writes one "export NAME='value'" line per input port, e.g. port N with Double 2.5 gives
	 * export N='2.5', uploads it to remoteTempDir under the local temp name, and the driver
	 * receives its path.
	 */
	private void putInputEnvFile() throws Exception {

		final StringBuffer inputEnvString = new StringBuffer();

		/*
		 * Legge le variabili di input
		 */
		for (final DataPort dataPort : getJobBean().getInputPorts().keySet()) {

			// Every input port is cast to NamePort; any other port type ends the run with
			// ClassCastException.
			final NamePort stringPort = (NamePort) dataPort;
			final String variableName = stringPort.getName();
			final Class<?> valueType = stringPort.getDataClass();
			final Object value = getJobBean().getInputPorts().get(dataPort);

			// A null value is checked before the type, and only Double and String are accepted;
			// any other type stops the run before the file is written.
			if (value == null) {
				throw new Exception(String.format(NO_INPUT_VALUE, variableName));

			} else if (valueType != Double.class && valueType != String.class) {
				throw new Exception(String.format(UNSUPPORTED_INPUT_VALUE, variableName, valueType.getName()));
			}
			// preparo lo script
			inputEnvString.append("export " + variableName + "=" + shellQuote(value.toString()) + "\n");

		}

		// variabili opzionali per id del design, utente e progetto
		final String idVar = getJobBean().getIdVar();
		// The design id, user and project are exported only when a variable name is configured for
		// them.
		if (idVar != null && !idVar.equals("")) {
			inputEnvString.append("export " + idVar + "=" + shellQuote(String.valueOf(getJobBean().getDesignId())) + "\n");
		}
		final String userVar = getJobBean().getUserVar();
		if (userVar != null && !userVar.equals("")) {
			inputEnvString.append("export " + userVar + "=" + shellQuote(String.valueOf(getJobBean().getUserName())) + "\n");
		}
		final String prjVar = getJobBean().getPrjVar();
		if (prjVar != null && !prjVar.equals("")) {
			inputEnvString.append("export " + prjVar + "=" + shellQuote(String.valueOf(getJobBean().getProjectName())) + "\n");
		}

		/*
		 * Si scrive il file di input
		 */

		localInputEnv = File.createTempFile(INPUT_VARS_FILE_PREFIX, INPUT_VARS_FILE_SUFFIX, getTempDir());
		// deleteOnExit is a fallback; cleanUp deletes the file as soon as the run ends.
		localInputEnv.deleteOnExit();
		IOUtils.saveToFile(inputEnvString.toString(), localInputEnv);

		remoteInputEnv = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        remoteTempDir.getPath() + "/" + localInputEnv.getName());

		putFile(localInputEnv, remoteInputEnv);
	}

	/**
	 * racchiude un valore tra apici singoli per la shell remota
	 */
	private static String shellQuote(final String value) {
		// Wraps the value in single quotes so the remote shell does no expansion; an embedded
		// quote ends the quoted part, adds an escaped quote and reopens it, e.g. it's becomes
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private void getOutputValues() throws Exception {

		// Runs only when output ports exist: the properties file named by getOutFilename is
		// fetched from remoteProcDir into jobDir, and each port takes the entry with its name.
		if (!getJobBean().getOutputPorts().keySet().isEmpty()) {
			final File localFile = new File(jobDir, getJobBean().getOutFilename());
			final SshFile remoteFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(),
			        connectionInfo.getPort(), remoteProcDir.getPath() + "/" + getJobBean().getOutFilename());

			getFile(localFile, remoteFile);
			// The link is logged before the existence check, so it appears even when the download
			// produced no file.
			logger.printLink(REMOTE_ENV_OUT_FILE_LABEL, localFile, localFile.getName());

			if (!localFile.exists()) {
				throw new Exception(String.format(FILE_NOT_FOUND, localFile.getAbsolutePath()));
			}

			Hashtable<String, String> shProperties;
			try {
				shProperties = IOUtils.getProperties(localFile);

			} catch (final IOException e) {
				// Read errors are replaced by one generic message.
				throw new Exception(ERROR_OUT_VALUES);
			}

			for (final DataPort port : getJobBean().getOutputPorts().keySet()) {

				final NamePort stringPort = (NamePort) port;
				final String variableName = stringPort.getName();
				final Class<?> valueType = stringPort.getDataClass();
				final String stringValue = shProperties.get(variableName);

				// Every output port must have an entry; one missing name fails the whole step.
				if (stringValue == null) {
					throw new Exception(String.format(NO_OUTPUT_VALUE, variableName));
				}
				if (valueType == Double.class) {
					// Double ports are parsed from text, e.g. RESULT=3.5 gives 3.5; non-numeric
					// text throws NumberFormatException.
					getJobBean().getOutputPorts().put(stringPort, new Double(stringValue));
				} else if (valueType == String.class) {
					getJobBean().getOutputPorts().put(stringPort, stringValue);
				} else {
					throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE, variableName, valueType.getName()));
				}
			}
		}
	}

	private void putInputFiles() throws Exception {

		final Project project = new Project();
		for (String name : getJobBean().getPutFileNames()) {

			// NB: si utilizza un FileSet per trattare cosi' anche wildcard e nomi di directory
			final FileSet fileSet = new FileSet();
			fileSet.setProject(project);
			fileSet.setDir(jobDir);
			if (new File(jobDir, name).isDirectory()) {
				name = name + "/**/*";
			}

			fileSet.setIncludes(name);
			for (final String filePath : fileSet.getDirectoryScanner().getIncludedFiles()) {

				// Included paths are relative to jobDir and use the local separator; they are
				// converted to "/" for the remote path under remoteProcDir.
				final String normalizedFilePath = filePath.replace(File.separatorChar, '/');
				final SshFile remoteFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(),
				        connectionInfo.getPort(), remoteProcDir.getPath() + "/" + normalizedFilePath);

				final File localFile = new File(jobDir, filePath);

				putFile(localFile, remoteFile);
			}
		}
	}

	private void getOutputFiles() throws Exception {

		for (final String name : getJobBean().getGetFileNames()) {

			// Each name is expanded against remoteProcDir; a matched directory yields every file
			// beneath it.
			final List<String> remoteFilesExpanded = expandPattern(remoteProcDir.getPath() + "/" + name);
			for (final String fileName : remoteFilesExpanded) {
				// Strips remoteProcDir plus "/" to keep the subpath, e.g. /h/proc/out/a.txt gives
				// out/a.txt, written to jobDir/out/a.txt.
				final String relativePath = fileName.substring(remoteProcDir.getPath().length() + 1);
				final File localFile = new File(jobDir, relativePath);
				final SshFile remoteFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(),
				        connectionInfo.getPort(), fileName);
				getFile(localFile, remoteFile);
			}
		}
	}

	private void getStdOutFile() throws Exception {
		// The remote stdout copy goes into jobLogDir and is linked from the log.
		final File localFile = new File(jobLogDir, REMOTE_STDOUT_FILENAME);
		getFile(localFile, remoteStdOutFile);
		logger.printLink(REMOTE_STD_OUT_FILE_LABEL, localFile, localFile.getName());
	}

	private void getStdErrFile() throws Exception {
		final File localFile = new File(jobLogDir, REMOTE_STDERR_FILENAME);
		getFile(localFile, remoteStdErrFile);
		logger.printLink(REMOTE_STD_ERR_FILE_LABEL, localFile, localFile.getName());
	}

	private void putDriver() throws Exception {
		// The driver keeps its local temp file name in remoteTempDir.
		remoteDriver = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        remoteTempDir.getPath() + "/" + localDriver.getName());
		putFile(localDriver, remoteDriver);

	}

	private void putScript() throws Exception {
		// The script keeps its local base name, so two scripts with the same name overwrite each
		// other in remoteTempDir.
		final File localScript = resolve(getJobBean().getScriptFile());
		remoteScript = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        remoteTempDir.getPath() + "/" + localScript.getName());
		putFile(localScript, remoteScript);

	}

	private void executeScript() throws Exception {

		// Builds: shell "driver" execute_job "script" "pidfile" "stdout" "stderr" "envfile"
		// "procdir"; each path is double-quoted so paths with spaces stay single arguments.
		logger.printLog(LAUNCHING_SCRIPT + remoteScript.getPath(), SshLogger.EXECUTION_EVENT);

		remotePIDFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        remoteTempDir.getPath() + "/" + SSH_SHELL_PID);
		remoteStdOutFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
		        remoteTempDir.getPath() + "/" + REMOTE_STDOUT_FILENAME);
		remoteStdErrFile = new SshFile("sftp", connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort(),
				remoteTempDir.getPath() + "/" + REMOTE_STDERR_FILENAME);

		final StringBuffer command = new StringBuffer();
		command.append(SSH_SHELL_LABEL).append(' ');
		command.append('"' + remoteDriver.getPath() + '"').append(' ');
		command.append("execute_job").append(' ');
		command.append('"' + remoteScript.getPath() + '"').append(' ');
		command.append('"' + remotePIDFile.getPath() + '"').append(' ');
		command.append('"' + remoteStdOutFile.getPath() + '"').append(' ');
		command.append('"' + remoteStdErrFile.getPath() + '"').append(' ');
		command.append('"' + remoteInputEnv.getPath() + '"').append(' ');
		command.append('"' + remoteProcDir.getPath() + '"');

		// The value is the exit status of the driver command as reported by the exec channel.
		exitValue = execute(command.toString());

	}

	private int execute1(final String command) throws Exception {

		final ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);

		final BufferedReader outLogReader = new BufferedReader(new InputStreamReader(channel.getInputStream()));
		final BufferedReader errLogReader = new BufferedReader(new InputStreamReader(channel.getErrStream()));

		channel.connect();

		while (!channel.isEOF() && channel.isConnected() || outLogReader.ready() || errLogReader.ready()) {

			try {
				Thread.sleep(100);
				if (outLogReader.ready() && logger != null) {
					logger.printLog(outLogReader.readLine(), SshLogger.EXECUTION_EVENT);
				}
				if (errLogReader.ready() && logger != null) {
					logger.printLog(errLogReader.readLine(), SshLogger.ERROR_EVENT);
				}

			} catch (final InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		outLogReader.close();
		errLogReader.close();
		return channel.getExitStatus();
	}
	
	/**
	 * Runs one remote command on the shared session and relays its output to the log while it
	 * runs, returning the remote exit status.
	 */
	private int execute(final String command) throws Exception {

		final ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);

		// X11 forwarding follows the job bean, using the session X11 settings from initConnection.
		channel.setXForwarding(getJobBean().isXForwarding());

		// The streams are taken before connect so output sent right after start is captured.
		final BufferedReader outLogReader = new BufferedReader(new InputStreamReader(channel.getInputStream()));
		final BufferedReader errLogReader = new BufferedReader(new InputStreamReader(channel.getErrStream()));

		channel.connect();

		try {
			// Polls every 100 ms, logging at most one line per stream per pass, until the channel
			// is closed and both readers are drained.
			while (!channel.isClosed() || outLogReader.ready() || errLogReader.ready()) {

				try {
					Thread.sleep(100);
					if (outLogReader.ready() && logger != null) {
						logger.printLog(outLogReader.readLine(), SshLogger.EXECUTION_EVENT);
					}
					if (errLogReader.ready() && logger != null) {
						logger.printLog(errLogReader.readLine(), SshLogger.ERROR_EVENT);
					}

				} catch (final InterruptedException ex) {
					// The interrupt flag is restored before rethrowing, so callers still see the
					// thread as interrupted.
					Thread.currentThread().interrupt();
					throw ex;
				}
			}

			// The loop only ends after the channel is closed, when JSch has the exit status
			// available.
			return channel.getExitStatus();

		} finally {
			// The channel and readers are released whether the loop ends normally or by exception.
			channel.disconnect();
			IOUtils.safeClose(outLogReader);
			IOUtils.safeClose(errLogReader);
		}
	}

	private int getExitStatus() throws Exception {

		// Returns -99 when executeScript never stored a status.
		return exitValue;

	}

	/**
	 * espande un path remoto (anche con wildcard) nella lista dei file da trasferire, scendendo ricorsivamente
	 * nelle sottodirectory
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private List<String> expandPattern(final String path) throws Exception {

		String dir;
		final String filename;

		// A directory path is listed as is; otherwise the part before the last "/" becomes the
		// base used to build full paths for the entries ls returns.
		if (sshView.isDir(path)) {
			dir = path;
			filename = "";
		} else {
			final int idx = path.lastIndexOf('/');
			dir = path.substring(0, idx == 0 ? 1 : idx);
			filename = path.substring(idx + 1);
		}

		final Vector<LsEntry> remoteFilesExpanded = sshView.ls(path);
		final List<String> transfer = new ArrayList<String>();

		for (final LsEntry lsFile : remoteFilesExpanded) {

			final SftpATTRS attrs = lsFile.getAttrs();

			// Subdirectories are expanded recursively, skipping "." and "..", so the result lists
			// only files.
			if (attrs.isDir()) {
				// non traferisci file e dir . e ..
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
	 * crea il driver temporaneo da eseguire
	 * 
	 * @return
	 * @throws Exception
	 */
	private File createDriver() throws Exception {

		// Copies the classpath driver resource as ASCII with Unix line endings for the remote
		// shell, marks it executable for the owner only, and wraps any failure with the file's
		// path.
		final File driver = File.createTempFile(DRIVER_PREFIX, DRIVER_SUFFIX, getTempDir());
		try {
			IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(DRIVER), driver,
			        LineSeparator.UNIX.getSeparator());
			driver.setExecutable(true, true);
			driver.deleteOnExit();
			return driver;

		} catch (final Exception ex) {
			throw new Exception(String.format(NO_DRIVER_FOR_SCRIPT + ": " + driver.getAbsolutePath()), ex);
		}
	}

	/**
	 * JSch logger writing every message to a PrintWriter; isEnabled passes levels at or above
	 * verbosity, so 0 (JSch DEBUG) lets every level through.
	 */
	private class ConnectionLogger implements Logger {

		private final PrintWriter logger;
		private final int verbosity;

		public ConnectionLogger(final PrintWriter logger, final int verbosity) {
			this.logger = logger;
			this.verbosity = verbosity;
		}

		public boolean isEnabled(final int level) {
			return level >= verbosity;
		}

		public void log(final int level, final String message) {
			logger.println(message);
		}
	}

	/**
	 * The steps are meant to run in order 0, 1, 2: steps 1 and 2 use the sess and channel stored
	 * by step 0, and without it step 1 returns an empty string.
	 */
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
	 * Connection state for performTest only, kept apart from the run's session.
	 */
	private Session sess;
	private ChannelSftp channel;

	private String checkConnection() throws Exception {

		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);

		final SshConnectionInfo connectionInfo = getSshConnectionInfo();

		final ConnectionLogger connLogger = new ConnectionLogger(buffer, 0);
		// The static JSch logger now writes into this buffer, so the returned text also holds
		// JSch's own connection log lines.
		JSch.setLogger(connLogger);
		final JSch jsch = new JSch();

		if (connectionInfo.getKeyFile() != null) {
			jsch.addIdentity(connectionInfo.getKeyFile().getCanonicalPath(), connectionInfo.getPassphrase());
		}

		sess = jsch.getSession(connectionInfo.getSshUser(), connectionInfo.getHostName(), connectionInfo.getPort());
		sess.setUserInfo(connectionInfo);

		buffer.println(TRYING_TO_CONNECT + connectionInfo.getHostName() + ":" + connectionInfo.getPort());

		// connect throws JSchException when it cannot connect or authenticate, so the exception
		// propagates to the caller.
		sess.connect();

		if (sess != null && sess.isConnected()) {
			buffer.println(CONNECTION_OK);
			buffer.println(TRYING_TO_LOGGING + connectionInfo.getSshUser() + "@" + connectionInfo.getHostName());
			// Opening the sftp channel confirms the login, which is reported as LOGIN_OK.
			channel = (ChannelSftp) sess.openChannel("sftp");
			channel.connect();

			if (channel != null && channel.isConnected()) {
				buffer.println(LOGIN_OK);
			} else {
				throw new Exception(AUTH_FAILED);
			}

		} else {
			throw new Exception(CONNECTION_FAILED);
		}

		return sw.toString();
	}

	private String listFiles() throws Exception {

		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);

		// Without a connected channel from step 0 the result is empty; otherwise one name per line
		// for the remote home directory.
		if (channel != null && channel.isConnected()) {
			@SuppressWarnings("unchecked")
			final Vector<LsEntry> filesList = channel.ls(channel.getHome());
			if (filesList != null) {
				for (final LsEntry lsEntry : filesList) {
					buffer.println(lsEntry.getFilename());
				}
			}
		}

		return sw.toString();
	}

	private String disconnect() throws Exception {

		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);

		// The channel is closed before its session; the closed message is written even when
		// nothing was open.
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
