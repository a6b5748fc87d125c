/*
 * Exposes a remote host as a browsable file system for a URL-based file explorer, using JSch over
 * SFTP. One session and SFTP channel, held in fields, are shared by all operations, and most
 * public methods reopen them through initConnection when the channel is missing or disconnected.
 * transferFile is the copy entry point: its direction picks download or upload, and the flags set
 * by setIsLocalFile and setIsRemoteFile, which must be set before the call, decide whether each
 * side is a file or a directory. Transfers recurse through directories, check size limits and
 * owner permission bits, move the remote working directory with cd, and report progress through
 * the optional logger from setHtmlLogger.
 */
package it.velrotix.integration.exa.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.util.swing.StatusProgressBar;
import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Keeps the connection, the remote working and home directories inherited from URLSystemView, and
 * per-transfer flags as mutable state, so an instance serves one connection at a time.
 */
public class ExaFileSystemView extends URLSystemView {

	/**
	 * Get constant
	 */
	public static int SFTP_GET = 0;
	/**
	 * Put constant
	 */
	public static int SFTP_PUT = 1;

	/**
	 * Event categories passed as the second argument of printLog; these and the message texts
	 * below are looked up once, when the class loads.
	 */
	public static final String ERROR_EVENT = ExaNodeManager.getString("exa.message.error"); //$NON-NLS-1$
	public static final String WARNING_EVENT = ExaNodeManager.getString("exa.message.warning"); //$NON-NLS-1$
	public static final String CONNECTION_EVENT = ExaNodeManager.getString("exa.message.connection"); //$NON-NLS-1$
	public static final String TRANSFER_EVENT = ExaNodeManager.getString("exa.message.transfer"); //$NON-NLS-1$

	/**
	 * Message fragments joined with paths to form the log lines written during connection and
	 * transfer.
	 */
	private static final String TRYING_TO_CONNECT_SERVER = ExaNodeManager.getString("exa.message.trying.connect"); //$NON-NLS-1$
	private static final String CONNECTION_ESTABILISHED = ExaNodeManager.getString("exa.message.connection.ok"); //$NON-NLS-1$
	private static final String CLOSING_CONNECTION = ExaNodeManager.getString("exa.message.connection.closing"); //$NON-NLS-1$
	private static final String CONNECTION_CLOSED = ExaNodeManager.getString("exa.message.closed"); //$NON-NLS-1$
	private static final String PERMISSION_DENIED = ExaNodeManager.getString("exa.message.permission.denied"); //$NON-NLS-1$
	private static final String STARTING_UPLOAD_FILE = ExaNodeManager.getString("exa.message.starting.upload.file"); //$NON-NLS-1$
	private static final String STARTING_UPLOAD_DIRECTORY = ExaNodeManager.getString("exa.message.starting.upload.dir"); //$NON-NLS-1$
	private static final String STARTING_DOWNLOAD_FILE = ExaNodeManager.getString("exa.message.starting.download.file"); //$NON-NLS-1$
	private static final String STARTING_DOWNLOAD_DIRECTORY = ExaNodeManager.getString("exa.message.starting.download.dir"); //$NON-NLS-1$
	private static final String TO_REMOTE_PATH = ExaNodeManager.getString("exa.message.toremote.path"); //$NON-NLS-1$
	private static final String TO_LOCAL_PATH = ExaNodeManager.getString("exa.message.tolocal.path"); //$NON-NLS-1$
	private static final String TO_LOCAL_DIR = ExaNodeManager.getString("exa.message.tolocal.dir"); //$NON-NLS-1$
	private static final String FILE_SIZE_UPLOAD_EXCEEDS = ExaNodeManager.getString("exa.message.exceeds.size.upload"); //$NON-NLS-1$
	private static final String FILE_SIZE_DOWNLOAD_EXCEEDS = ExaNodeManager.getString("exa.message.exceeds.size.download"); //$NON-NLS-1$
	private static final String HAS_BEEN_OVERWRITTEN = ExaNodeManager.getString("exa.message.overwrite"); //$NON-NLS-1$
	private static final String UPLOAD_COMPLETED = ExaNodeManager.getString("exa.message.upload.complete"); //$NON-NLS-1$
	private static final String DOWNLOAD_COMPLETED = ExaNodeManager.getString("exa.message.download.complete"); //$NON-NLS-1$
	private static final String DOWNLOAD_COMPLETED_OF = ExaNodeManager.getString("exa.message.download.complete.of"); //$NON-NLS-1$
	private static final String ERROR_REM_DIR_TO_FILE = ExaNodeManager.getString("exa.message.error.download.remotedir.tofile");
	private static final String ERROR_LOC_DIR_TO_FILE = ExaNodeManager.getString("exa.message.error.upload.localdir.tofile");
	private static final String INTO_LOCAL_FILE = ExaNodeManager.getString("exa.message.into.local.file");
	private static final String INTO_REMOTE_FILE = ExaNodeManager.getString("exa.message.into.remote.file");
	private static final String TRANSFER_UPLOAD_INTERRUPTED = ExaNodeManager.getString("exa.message.transfer.interrupted.upload");
	private static final String TRANSFER_DOWNLOAD_INTERRUPTED = ExaNodeManager.getString("exa.message.transfer.interrupted.download");


	private static final String SFTP_PROTOCOL = "sftp"; //$NON-NLS-1$

	/**
	 * Owner write (octal 0200) and owner execute (octal 0100) bits of a POSIX mode; uploads need
	 * both on the target directory. Example: mode 0755 passes both tests, while 0555 fails the
	 * write test and the upload is refused.
	 */
	private static final int USR_W_PERMISSION = 0x80; // 1000 0000
	private static final int USR_X_PERMISSION = 0x40; // 0100 0000
	private static final Logger LOGGER = Logger
			.getLogger(ExaFileSystemView.class.getName());
	/**
	 * Id given to the SftpException thrown by transferFile when a directory would be copied onto a
	 * file.
	 */
	private static final int EXIT_SFTP_TRANSFER_FAILED = 920;

	/**
	 * Must be an ExaConnectionInfo, since initConnection casts it; it is also handed to the JSch
	 * session as its UserInfo.
	 */
	private final UserInfo connectionInfo;
	private ChannelSftp sftpChannel;
	private Session session = null;
	private ExaLogger sshLogger = null;
	//SFTP transfer specifics 
	private boolean isLocalFile = false;
	/**
	 * Set by setIsRemoteFile; in the upload branch of transferFile, true means the remote path
	 * names a file, false a directory. isLocalFile plays the same role for the local side.
	 */
	private boolean isRemoteFile = false;
	/**
	 * Set by abort and checked just before each single-file put or get; nothing in this class
	 * clears it again.
	 */
	private boolean aborted = false;
	/**
	 * Created at most once per instance, so repeated getFileSystemView calls do not stack
	 * listeners on UIManager.
	 */
	private PropertyChangeListener lookAndFeelListener = null;

	/**
	 * Only stores the connection details; no network activity happens until the first operation
	 * that needs the channel.
	 */
	public ExaFileSystemView(UserInfo connectionInfo) throws URLException {
		this.connectionInfo = connectionInfo;
	}

	@Override
	public URLSystemView getFileSystemView() throws URLException {
		// Reads the extension-hiding setting for the current look and feel, then keeps it in step
		// through the listener, which rereads it on each lookAndFeel change. The returned view is
		// a new instance that shares only connectionInfo and opens its own connection.
		useSystemExtensionsHiding = UIManager.getDefaults().getBoolean(
				"FileChooser.useSystemExtensionHiding"); //$NON-NLS-1$
		if (lookAndFeelListener == null) {
			lookAndFeelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if ("lookAndFeel".equals(e.getPropertyName())) //$NON-NLS-1$
					{
						useSystemExtensionsHiding = UIManager.getDefaults()
								.getBoolean("FileChooser.useSystemExtensionHiding"); //$NON-NLS-1$
					}
				}
			};
			UIManager.addPropertyChangeListener(lookAndFeelListener);
		}
		return new ExaFileSystemView(connectionInfo);
	}

	/**
	 * Creates a folder named NEWFOLDERSTRING inside containingDir. mkdir fails when that name
	 * already exists, and that error, like any other here, is rethrown as a URLException carrying
	 * NEWFOLDER_ERROR.
	 */
	public URLFile createNewFolder(URLFile containingDir) throws URLException {
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(false);
			}
			URLFile newFolder = new ExaFile(containingDir, NEWFOLDERSTRING);
			sftpChannel.mkdir(newFolder.getPath());
			return newFolder;
		} catch (Exception e) {
			throw new URLException(NEWFOLDER_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Opens a fresh session and SFTP channel and records host, pathPrefix, actualPWD and homeDir
	 * from them. With write false, a present logger is lowered to FATAL while connecting so JSch
	 * chatter is hidden, then restored; with write true, connecting and connected messages are
	 * printed instead.
	 */
	protected void initConnection(boolean write) throws URLException,
			JSchException, IOException, SftpException {
		ExaConnectionInfo exaConnectionInfo = (ExaConnectionInfo) connectionInfo;
		String hostName = exaConnectionInfo.getHostName();
		int port = exaConnectionInfo.getPort();
		String username = exaConnectionInfo.getSshUser();
		File keyFile = exaConnectionInfo.getKeyFile();
		String passPhrase = exaConnectionInfo.getPassphrase();

		host = hostName;
		pathPrefix = new ExaFile(SFTP_PROTOCOL, username, hostName, port, "");
		//disable log to gui ssh JSch messages, to let log the connection details
		int currentLevel = -1;
		if (!write && sshLogger != null) {
			currentLevel = sshLogger.getLogLevel();
			sshLogger.setLogLevel(ExaLogger.FATAL);
		}

		JSch jsch = new JSch();
		// JSch.setLogger is static, so the logger applies to every JSch object in the process, not
		// just this one.
		if (sshLogger != null) {
			JSch.setLogger(sshLogger);
		}

		// Key authentication is added only when a key file is configured; otherwise login depends
		// on the UserInfo passed to the session below.
		if (keyFile != null) {
			jsch.addIdentity(keyFile.getCanonicalPath(), passPhrase);
		}

		// A previous session is disconnected before being replaced, so a reconnect does not leave
		// it open.
		if (session != null) {
			session.disconnect();
		}
		session = jsch.getSession(username, hostName, port);
		session.setUserInfo(connectionInfo);
		if (sshLogger != null && write) {
			sshLogger.printLog(TRYING_TO_CONNECT_SERVER + hostName,CONNECTION_EVENT);
		}
		session.connect();
		Channel channel = session.openChannel(SFTP_PROTOCOL);
		channel.connect();
		sftpChannel = (ChannelSftp) channel;
		if (sshLogger != null && write) {
			sshLogger.printLog(CONNECTION_ESTABILISHED, CONNECTION_EVENT);
		}
		// After login pwd is the remote login directory; the trailing slash marks it as a
		// directory, the same convention getFiles uses, and it becomes both the current and the
		// home directory.
		actualPWD = new ExaFile(pathPrefix, sftpChannel.pwd() + "/");
		homeDir = actualPWD;

		if (!write && sshLogger != null) {
			sshLogger.setLogLevel(currentLevel);
		}
	}

	@Override
	public void abort() throws IOException {
		aborted = true;
	}

	@Override
	public URLFile createFileObject(String path) throws URLException {
		// The path is resolved against the current remote directory; no connection is opened here.
		return new ExaFile(actualPWD, path);
	}

	/**
	 * Lists dir through the channel, connecting with visible log messages if needed. Connection
	 * errors propagate unchanged; listing errors become URLException with CHANGE_DIR_ERROR.
	 */
	public URLFile[] getFiles(URLFile dir, boolean useFileHiding)
			throws Exception {
		ArrayList<URLFile> filesArray = new ArrayList<URLFile>();
		if (sftpChannel == null || !sftpChannel.isConnected()) {
			initConnection(true);
		}
		try {
			Vector<ChannelSftp.LsEntry> filesList = sftpChannel.ls(dir.getPath());

			if (filesList != null) {
				for (ChannelSftp.LsEntry lsEntry : filesList) {
					// Any name ending in a dot is dropped, which removes "." and ".."; when
					// useFileHiding is set, names starting with a dot are dropped as well.
					boolean isHide = lsEntry.getFilename().startsWith("."); //$NON-NLS-1$
					boolean isParent = lsEntry.getFilename().endsWith(".") //$NON-NLS-1$
							|| lsEntry.getFilename().endsWith("..");//$NON-NLS-1$

					if ((useFileHiding && isHide) || isParent) {
						continue;
					} else {
						if (lsEntry.getAttrs().isDir()) {// add trailing file
															// separator
															// to discern
															// dirs and files
															// in list
							filesArray.add(new ExaFile(dir, lsEntry
									.getFilename()
									+ "/", lsEntry));
						} else {
							filesArray.add(new ExaFile(dir, lsEntry
									.getFilename(), lsEntry));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new URLException(CHANGE_DIR_ERROR, e.getMessage(), e);

		}
		// Returns null, not an empty array, when no entry survives the filters; downloadDirectory
		// relies on this null check.
		if (filesArray.size() != 0) {
			return filesArray.toArray(new ExaFile[filesArray.size()]);
		} else {
			return null;
		}
	}

	@Override
	public boolean isFileSystem(URLFile f) {
		return true;
	}

	@Override
	public URLFile[] getRoots() {
		ArrayList<URLFile> rootsArray = new ArrayList<URLFile>();
		// The only root is the home directory recorded by initConnection.
		rootsArray.add(homeDir);

		return rootsArray.toArray(new ExaFile[rootsArray.size()]);
	}

	@Override
	public boolean isDrive(URLFile dir) {
		return false;
	}

	@Override
	public boolean isFloppyDrive(URLFile dir) {
		return false;
	}

	@Override
	public boolean isComputerNode(URLFile dir) {
		return false;
	}

	@Override
	public URLFile getParentDirectory(URLFile dir) throws URLException {

		// Stops at the server root, whose string form is pathPrefix plus "/", returning null
		// there. Otherwise the last character is cut before searching for the last slash, so
		// "/home/u/docs/" becomes "/home/u/" and a file "/home/u/a.txt" also gives "/home/u/".
		if (!dir.toString().equals(pathPrefix.toString() + "/")) {
			int i = dir.getPath()
					.substring(0, dir.getPath().length() - 1).lastIndexOf("/");
			return new ExaFile(pathPrefix, dir.getPath()
					.substring(0, i)
					+ "/");
		}
		return null;
	}

	@Override
	public URLFile getParentFile(URLFile file) throws URLException {
		// Keeps everything up to and including the last slash, so "/home/u/a.txt" gives
		// "/home/u/"; a directory path ending in "/" gives itself back, so this suits file paths
		// only.
		int i = file.getPath().lastIndexOf("/");
		return new ExaFile(pathPrefix, file.getPath().substring(0,
				i + 1));
	}

	@Override
	public void closeConnection() {
		// Failures while closing are logged and not rethrown, so callers can always call this
		// during cleanup.
		try {
			if (sshLogger != null) {
				sshLogger.printLog(CLOSING_CONNECTION + host, CONNECTION_EVENT);
			}
			if (sftpChannel != null && sftpChannel.isConnected()) {
				sftpChannel.disconnect();
			}
			// The session is closed even when its channel is no longer connected.
			if (session != null) {
				session.disconnect();
			}
			if (sshLogger != null) {
				sshLogger.printLog(CONNECTION_CLOSED, CONNECTION_EVENT);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public boolean isPermitted(URLFile file) {
		return true;
	}

	@Override
	public URLFile getCurrentDir() {
		return getActualPWD();
	}

	@Override
	public void rename(URLFile oldFile, String newName) throws URLException,
			JSchException, IOException {
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(true);
			}
			// Both names are passed as given; JSch resolves relative paths against the channel's
			// current directory, which the transfer methods move with cd.
			sftpChannel.rename(getSystemDisplayName(oldFile), newName);
		} catch (SftpException se) {
			throw new URLException(RENAME_ERROR, se.getMessage(), se);
		}
	}

	@Override
	public void delete(URLFile file) throws IOException, URLException,
			JSchException {
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(false);
			}
			// rmdir succeeds only on an empty directory on standard SFTP servers; this method does
			// not recurse into contents.
			if (file.isDir()) {
				sftpChannel.rmdir(file.getPath());
			} else {
				sftpChannel.rm(file.getPath());
			}
		} catch (SftpException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new URLException(DELETE_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void deleteAll(StatusProgressBar pb, URLFile[] files)
			throws Exception {
		// Deletes in array order and stops at the first failure, leaving earlier deletions in
		// place.
		for (URLFile file : files) {
			delete(file);
		}
	}

	@Override
	public boolean exists(URLFile file) {
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(false);
			}
			// Any failure, including a failed connection, reads as false and is logged at SEVERE.
			// lstat does not follow symbolic links, so a link whose target is gone still counts as
			// existing.
			SftpATTRS targetAttrs = sftpChannel.lstat(file.getPath());
			targetAttrs.getPermissions();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}


	/**
	 * Hands out the shared channel, connecting first when needed; anything the caller does with
	 * it, such as cd, changes the state this view relies on.
	 */
	public ChannelSftp getChannel(boolean write) throws Exception {
		if (sftpChannel != null && sftpChannel.isConnected()) {
			return sftpChannel;
		}
		initConnection(write);
		return sftpChannel;
	}

	@Override
	public long getFileSize(URLFile file) {
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(false);
			}
			// Missing files and any error give 0, which downloadFile's size check treats as within
			// the limit.
			if (!exists(file)) {
				return 0;
			}
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> filesList = sftpChannel.ls(file.getPath());

			// Returns the size of the first entry in the listing of the path; listing a plain file
			// yields one entry describing that file.
			for (Iterator<ChannelSftp.LsEntry> iterator = filesList.iterator(); iterator
					.hasNext();) {
				ChannelSftp.LsEntry lsEntry = iterator.next();
				return lsEntry.getAttrs().getSize();
			}
		} catch (Exception se) {
			return 0;
		}
		return 0;
	}

	public Vector<ChannelSftp.LsEntry> ls(String path) throws Exception{
		if (sftpChannel == null || !sftpChannel.isConnected()) {
			initConnection(false);
		}
		return sftpChannel.ls(path);
	}
	
	/**
	 * Any failure, including a missing path, is reported as not a directory.
	 */
	public boolean isDir(String path){
		try {
			SftpATTRS attrs = lstat(path);
			return attrs.isDir();
		} catch (Exception ex) {
			return false;
		}
	}
	
	public SftpATTRS lstat(String path) throws Exception{
		if (sftpChannel == null || !sftpChannel.isConnected()) {
			initConnection(false);
		}
		return sftpChannel.lstat(path);
	}

	private void startDirDownload(URLFile remoteFile, File localFile, long maxFileSize) throws Exception {
		// The local directory itself must be writable, because downloadDirectory creates a
		// subfolder inside it.
		if (localFile.canWrite()) {
			downloadDirectory(remoteFile, localFile, maxFileSize);
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + localFile.getAbsolutePath());
		}
	}

	private void startFileDownload(URLFile remoteFile, File localFileParent, String fileName, long maxFileSize)
			throws Exception {
		// Only the parent directory's write permission is checked; an existing target file is
		// overwritten by downloadFile.
		File localFile = new File(localFileParent, fileName);
		if (localFileParent.canWrite()) {
			downloadFile(remoteFile, localFile, maxFileSize);
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + localFile.getAbsolutePath());
		}
	}

	private void startDirUpload(int permissions, File sourceFile, URLFile targetFile, long maxFileSize)
			throws Exception {
		// permissions comes from the target directory's attributes, or from uploadDirectory's
		// default when they could not be read.
		if (((permissions & USR_W_PERMISSION) == USR_W_PERMISSION)
				&& (permissions & USR_X_PERMISSION) == USR_X_PERMISSION) {

			// The channel is moved into the target first so that mkdir and later relative
			// operations happen under it.
			sftpChannel.cd(targetFile.getPath());
			setCurrentDir(targetFile);
			ExaFile newDir;
			// The new remote folder is actualPWD's path plus the source folder name, with a
			// separator added only when targetFile's path lacks a trailing slash or backslash.
			// Example: when actualPWD's path is "/data/in/" and the target ends in "/", source
			// folder "logs" gives "/data/in/logs/".
			if (targetFile.getPath().endsWith("/") || targetFile.getPath().endsWith("\\")) {
				newDir = new ExaFile(targetFile.getScheme(), targetFile.getUser(),
						targetFile.getHost(), targetFile.getPort(), actualPWD.getPath()
								+ sourceFile.getName() + "/");
			} else {
				newDir = new ExaFile(targetFile.getScheme(), targetFile.getUser(),
						targetFile.getHost(), targetFile.getPort(), actualPWD.getPath()
								+ "/" + sourceFile.getName() + "/");
			}

			if (!exists(newDir))
				sftpChannel.mkdir(newDir.getPath());

			sftpChannel.cd(newDir.getPath());

			// listFiles returns null for an unreadable folder, so such a folder uploads as empty.
			// Entries that are not plain files are treated as directories and recurse through
			// uploadDirectory.
			File[] files = sourceFile.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						uploadFile(file, newDir, maxFileSize);
					} else {
						uploadDirectory(file, newDir, maxFileSize);
					}
				}
			}
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + targetFile.getPath());
		}
	}

	/**
	 * Two modes: with a non-empty targetFileName the channel moves to parentFile and the file is
	 * stored under that name; with an empty one it moves to targetFile and keeps the source's
	 * name. put takes a relative name, so the cd before it decides the destination.
	 */
	private void startFileUpload(int permissions, File sourceFile, URLFile targetFile, URLFile parentFile, String targetFileName) throws Exception {
		if (sshLogger != null) {
			sshLogger.printLog(STARTING_UPLOAD_FILE + sourceFile.getAbsolutePath()
					+ " " + TO_REMOTE_PATH + " " + targetFile.getPath(),TRANSFER_EVENT);
		}

		if (((permissions & USR_W_PERMISSION) == USR_W_PERMISSION)
				&& (permissions & USR_X_PERMISSION) == USR_X_PERMISSION) {
			String parentDir = "";
			if(parentFile != null) {
				parentDir = parentFile.getPath();
			}
			if(!parentDir.equals("")) {			
				sftpChannel.cd(parentDir);
				setCurrentDir(parentFile);
			}
			else {		
				sftpChannel.cd(targetFile.getPath());
				setCurrentDir(targetFile);
			}
			// Existence is checked before the put so that an overwrite warning can be printed
			// after it succeeds.
			boolean targetExists = false;
			if(!targetFileName.equals("")) {
				ExaFile file = null;
				if(parentFile != null) {
					file = new ExaFile(SFTP_PROTOCOL, parentFile.getUser(), parentFile.getHost(), parentFile.getPort(), parentFile.getPath() + targetFileName);		
				}
				targetExists = exists(file);
				if (aborted) {
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath());
				}
				try {
					sftpChannel.put(sourceFile.getAbsolutePath(), targetFileName);
				} catch (Throwable th) {
					LOGGER.log(Level.SEVERE, th.getMessage(), th);
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath(), th);
				}

				if(targetExists && file != null) {
					sshLogger.printLog(file.getPath() + " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
				}
			}
			else {
				ExaFile file = new ExaFile(SFTP_PROTOCOL, targetFile.getUser(), targetFile.getHost(), targetFile.getPort(), targetFile.getPath() + sourceFile.getName());
				targetExists = exists(file);
				if (aborted) {
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath());
				}
				try {
					sftpChannel.put(sourceFile.getAbsolutePath(), sourceFile.getName());
				} catch (Throwable th) {
					LOGGER.log(Level.SEVERE, th.getMessage(), th);
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath(), th);
				}
				if(targetExists) {
					sshLogger.printLog(file.getPath()	+ " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
				}
			}
			if (sshLogger != null) {
				sshLogger.printLog(UPLOAD_COMPLETED, TRANSFER_EVENT);
			}
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + targetFile.getPath());
		}
	}

	/**
	 * Copies between a local path and a remote path. For SFTP_GET a remote directory arrives as a
	 * subfolder of localFile, while a single remote file goes to localFile or inside it, depending
	 * on isLocalFile. For SFTP_PUT missing remote directories are created first, including
	 * parents.
	 */
	public void transferFile(int direction, File localFile, URLFile remoteFile, long maxFileSize)
			throws Exception {

		if (sftpChannel == null || !sftpChannel.isConnected()) {
			initConnection(true);
		}

		if (direction == SFTP_GET) {
			if (remoteFile.isDir()) {
				// A remote directory cannot be written into a local path flagged as a file.
				if (isLocalFile) {
					throw new SftpException(EXIT_SFTP_TRANSFER_FAILED,
							ERROR_REM_DIR_TO_FILE 
							+ remoteFile.getPath() + " " 
							+ INTO_LOCAL_FILE + localFile.getAbsolutePath());
				}
				// A missing local directory is created together with its parents before the
				// download starts.
				if (localFile.exists()) {
					startDirDownload(remoteFile, localFile, maxFileSize);
				} else {
					File dir = new File(localFile.getAbsolutePath());
					dir.mkdirs();
					if (localFile.exists()) {
						startDirDownload(remoteFile, localFile, maxFileSize);
					}
				}
			} else { // the remoteSource is a single file
				if (!isLocalFile) { //if the localTarget is not itself a file
					// An existing local directory is passed as parent plus name, so downloadFile
					// sees a directory and writes inside it. Example: local "/tmp/out" and remote
					// "/r/a.txt" produce "/tmp/out/a.txt".
					if (localFile.exists()) {
						startFileDownload(remoteFile, localFile.getParentFile(),
								localFile.getName(), maxFileSize);
					} else {
						File dir = new File(localFile.getAbsolutePath());
						dir.mkdirs();
						if (localFile.exists()) {
							// The directory was just created, so the file keeps its remote name
							// inside it.
							startFileDownload(remoteFile, dir, remoteFile.getName(), maxFileSize);
						}
					}
				} else { //the localTarget is a file
					// The local side names the file itself; only its parent must exist or be
					// creatable.
					if (localFile.getParentFile().exists()) {
						startFileDownload(remoteFile, localFile.getParentFile(),
								localFile.getName(), maxFileSize);
					} else {
						File dir = new File(localFile.getParent());
						dir.mkdirs();
						if (dir.exists()) {
							startFileDownload(remoteFile, dir, localFile.getName(), maxFileSize);
						}
					}
				}
			}
		} else if (direction == SFTP_PUT) {
			if(remoteFile == null || remoteFile.getPath() == null || remoteFile.getPath().equals("")) //set default path to remote HOME
				remoteFile = homeDir;
			// With isRemoteFile false, remoteFile is the destination directory and is created when
			// missing; a still-missing directory afterwards is reported as permission denied.
			if (!isRemoteFile) { // the remoteTarget is a directory
				if (!exists(remoteFile)) {
					ExaFile dir = new ExaFile(SFTP_PROTOCOL, remoteFile.getUser(), remoteFile.getHost(), remoteFile.getPort(), remoteFile.getPath());
					mkdirs(dir);
					if (!exists(dir)) {
						throw new Exception(PERMISSION_DENIED + ": " + remoteFile.getPath());
					}
				}
				if (isLocalFile) { //the localSource is a file
					uploadFile(localFile, remoteFile, maxFileSize);
				}
				else { //the localSource is a directory
					uploadDirectory(localFile, remoteFile, maxFileSize);
				}
			}
			else { //the remoteFile is not a directory -> it's a FILE
				// A remote file target needs only its parent directory, which is created when the
				// file does not exist yet.
				if (!exists(remoteFile)) {
					URLFile parentFile = getParentDirectory(remoteFile);
					mkdirs(parentFile);
					if (!exists(parentFile)) {
						throw new Exception(PERMISSION_DENIED + ": " + remoteFile.getPath());
					}
				}
				if (isLocalFile) { //the localSource is a file
					uploadFile(localFile, remoteFile, maxFileSize);
				}
				else { //the localSource is a directory
					throw new SftpException(EXIT_SFTP_TRANSFER_FAILED, 
							ERROR_LOC_DIR_TO_FILE 
							+ localFile.getPath() + " " 
							+ INTO_REMOTE_FILE + remoteFile.getPath());
				}
			}
		}
	}

	/**
	 * Creates ancestors first through recursion. Example: for "/a/b/c/" with only "/a/" present,
	 * the calls descend to "/a/", which exists and stops, then "/a/b/" and "/a/b/c/" are made in
	 * that order.
	 */
	private void mkdirs(URLFile file) throws Exception{
		if (!exists(file)) {
			URLFile parentFile = getParentDirectory(file);
			mkdirs(parentFile);
			try {
				sftpChannel.mkdir(file.getPath());
			} catch (SftpException se) {
				throw new Exception(se.getMessage() + ": " + file.getPath(), se);
			}
		}
	}

	/**
	 * Returns dirPrefix after creating it when it is free; otherwise tries numbered names beside
	 * it. Example: if the name is "job" and "job/" and "job-1/" exist, "job-2/" is created and
	 * returned.
	 */
	public ExaFile mkTempDir(ExaFile dirPrefix) throws Exception {
		if (!exists(dirPrefix)) {
			mkdirs(dirPrefix);
			return dirPrefix;
		}
		else {
			URLFile parentFile = getParentDirectory(dirPrefix);
			String prefix =  dirPrefix.getName();
			if(!exists(parentFile)) {
				mkdirs(parentFile);
			}
			ExaFile tmpDir = dirPrefix;
			int i = 1;
			while (exists(tmpDir)) { //search for a numbered directory name not yet used
				tmpDir = new ExaFile(parentFile, prefix + "-" + i + "/");
				// Waits 500 ms for each candidate name found taken before testing the next one.
				Thread.sleep(500); //sleep a while when collision occurs 
				i++;
			}
			// Another client can still take the chosen name between the last check and mkdir; that
			// failure is rethrown with the path attached.
			try {
				sftpChannel.mkdir(tmpDir.getPath());
				return tmpDir;
			} catch (SftpException se) {
				throw new Exception(se.getMessage() + ": " + tmpDir.getPath(), se);
			}
		}
	}

	private void downloadDirectory(URLFile sourceFile, File targetFile, long maxFileSize)
	throws Exception {
		if (sshLogger != null) {
			sshLogger.printLog(STARTING_DOWNLOAD_DIRECTORY + sourceFile.getPath() + " " + TO_LOCAL_DIR + targetFile.getAbsolutePath(), TRANSFER_EVENT);
		}
		// The local folder takes the name getSystemDisplayName gives the remote folder and is
		// created inside targetFile before its contents are fetched.
		URLFile parent = getParentDirectory(sourceFile);
		setCurrentDir(parent);
		String sourceName = getSystemDisplayName(sourceFile);
		File dir = new File(targetFile, sourceName);
		dir.mkdirs();

		// Hidden entries are included, so dot-files are copied too; subfolders recurse into the
		// new local folder.
		URLFile[] files = getFiles(sourceFile, false);
		if (files != null) {
			for (URLFile file : files) {
				if (file.isDir()) {
					downloadDirectory(file, dir, maxFileSize);
				} else {
					downloadFile(file, dir, maxFileSize);
				}
			}
		}
	}

	private void downloadFile(URLFile sourceFile, File targetFile, long maxFileSize) throws Exception {

		if (sftpChannel == null || !sftpChannel.isConnected()) {
			initConnection(true);
		}

		// A limit of 0 or less disables the size check; otherwise a larger remote file fails
		// before any transfer starts.
		if (maxFileSize > 0 && getFileSize(sourceFile) > maxFileSize){
			throw new Exception(sourceFile.getName() + " " + FILE_SIZE_DOWNLOAD_EXCEEDS);
		}

		if (sshLogger != null) {
			sshLogger.printLog(STARTING_DOWNLOAD_FILE + " " + sourceFile.getPath()
					+ " " + TO_LOCAL_PATH + " "
					+ targetFile.getAbsolutePath(), TRANSFER_EVENT);
		}
		
		// The channel moves into the remote parent directory so that get can address the source by
		// the name getSystemDisplayName returns.
		URLFile parent = getParentFile(sourceFile);
		String parentName = parent.getPath();
		setCurrentDir(parent);

		sftpChannel.cd(parentName);

		boolean targetExists = false;
		// An existing directory target receives the file under the source's name, and the
		// overwrite warning is deferred until after the transfer; an existing file target is
		// warned about immediately.
		if (targetFile.exists()) {
			if (!targetFile.canWrite()) {
				throw new Exception(PERMISSION_DENIED + ": " + targetFile.getAbsolutePath());
			}
			if (targetFile.isDirectory()) {
				File target = new File(targetFile.getPath(), sourceFile.getName());
				targetFile = target;
				if (target.exists() && target.canRead()) {
					targetExists = true;
				}
			} else if (sshLogger != null) {
				sshLogger.printLog(targetFile.getAbsolutePath() + " "
						+ HAS_BEEN_OVERWRITTEN,WARNING_EVENT);
			}
		}
		
		if(aborted) {
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + sourceFile.getPath());
		}
		try {
			sftpChannel.get(getSystemDisplayName(sourceFile), targetFile
					.getAbsolutePath());
		} catch (Throwable th) {
			LOGGER.log(Level.SEVERE, th.getMessage(), th);
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + sourceFile.getPath(), th);
		}

		if (sshLogger != null) {
			if (targetExists) {
				sshLogger.printLog(targetFile.getAbsolutePath() + " "
						+ HAS_BEEN_OVERWRITTEN,WARNING_EVENT);
			}
			sshLogger.printLog(DOWNLOAD_COMPLETED, TRANSFER_EVENT);
		}
	}


	private void uploadDirectory(File sourceFile, URLFile targetFile, long maxFileSize) throws Exception {
		if (sshLogger != null) {
			sshLogger.printLog(STARTING_UPLOAD_DIRECTORY + sourceFile.getPath()
					+ " " + TO_REMOTE_PATH + " " + targetFile.getPath(),TRANSFER_EVENT);
		}
		// Defaults to owner write and execute when the target's attributes cannot be read, for
		// example when it does not exist, leaving the final check to startDirUpload.
		int permissions = USR_W_PERMISSION | USR_X_PERMISSION; // 1100 0000
		// assume default
		try {
			SftpATTRS targetAttrs = sftpChannel.lstat(targetFile.getPath());

			if (targetAttrs != null) {
				// A target that exists but is not a directory is logged as an error and the method
				// returns without throwing, so the caller sees no failure.
				if (!targetAttrs.isDir()) { // error
					sshLogger.printLog(ERROR_LOC_DIR_TO_FILE, ERROR_EVENT);
					return;
				} else {
					permissions = targetAttrs.getPermissions();
				}
			}
		} catch (Throwable th) {
			LOGGER.log(Level.SEVERE, th.getMessage(), th);
		}

		startDirUpload(permissions, sourceFile, targetFile, maxFileSize);
	}

	private void uploadFile(File sourceFile, URLFile targetFile, long maxFileSize)
	throws Exception {
		// A limit of 0 or less disables the check, which uses the local file length.
		if (maxFileSize > 0 && sourceFile.length() > maxFileSize){
			throw new Exception(sourceFile.getName() + " " + FILE_SIZE_UPLOAD_EXCEEDS);
		}
		// For a file target the permission bits come from its parent directory; for a directory
		// target, from that directory. lstat failures here propagate to the caller.
		if(!targetFile.isDir()) {
			URLFile parentFile = getParentDirectory(targetFile);
			String targetFileName =  targetFile.getName();
			SftpATTRS targetAttrs = sftpChannel.lstat(parentFile.getPath());
			int permissions = targetAttrs.getPermissions();
			startFileUpload(permissions, sourceFile, targetFile, parentFile, targetFileName);
		}
		else {
			SftpATTRS targetAttrs = sftpChannel.lstat(targetFile.getPath());
			int permissions = targetAttrs.getPermissions();
			startFileUpload(permissions, sourceFile, targetFile, null, "");
		}
	}

	public boolean isConnected() {
		return sftpChannel != null && sftpChannel.isConnected();
	}

	/**
	 * Must be set before transferFile; the value stays in force for later transfers until changed.
	 */
	public void setIsLocalFile(boolean isFile){
		isLocalFile = isFile;
	}

	public void setIsRemoteFile(boolean isFile){
		isRemoteFile = isFile;
	}

	/**
	 * With no logger, transfers print no progress messages, and the logger reaches JSch only on
	 * the next connection.
	 */
	public void setHtmlLogger(ExaLogger logger){
		sshLogger = logger;
	}

}
