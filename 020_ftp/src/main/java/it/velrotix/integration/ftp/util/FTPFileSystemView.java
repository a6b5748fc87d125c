package it.velrotix.integration.ftp.util;

import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The files of an FTP server as the remote file explorer and the FTP job see them, over one
 * commons-net FTPClient connection (passive mode) that is opened on first use. Remote paths are
 * absolute, a directory's with a trailing "/"; a relative path is taken from the home directory,
 * the working directory at login.
 */
public class FTPFileSystemView extends URLSystemView {

	/**
	 * Direction values accepted by transferFile.
	 */
	public static int FTP_GET = 0;
	public static int FTP_PUT = 1;

	private static final String TRYING_TO_CONNECT = FTPNodeManager.getString("ftp.message.trying.connect");
	private static final String CONNECTION_OK = FTPNodeManager.getString("ftp.message.connection.ok");
	private static final String CONNECTION_FAILED = FTPNodeManager.getString("ftp.message.connection.failed");
	private static final String AUTH_FAILED = FTPNodeManager.getString("ftp.message.authentication.failed");
	private static final String CLOSING_CONNECTION = FTPNodeManager.getString("ftp.message.connection.closing");
	private static final String CONNECTION_CLOSED = FTPNodeManager.getString("ftp.message.closed");
	private static final String PERMISSION_DENIED = FTPNodeManager.getString("ftp.message.permission.denied");
	private static final String STARTING_UPLOAD_FILE = FTPNodeManager.getString("ftp.message.starting.upload.file");
	private static final String STARTING_UPLOAD_DIRECTORY = FTPNodeManager.getString("ftp.message.starting.upload.dir");
	private static final String STARTING_DOWNLOAD_FILE = FTPNodeManager.getString("ftp.message.starting.download.file");
	private static final String STARTING_DOWNLOAD_DIRECTORY = FTPNodeManager.getString("ftp.message.starting.download.dir");
	private static final String TO_REMOTE_PATH = FTPNodeManager.getString("ftp.message.toremote.path");
	private static final String TO_LOCAL_PATH = FTPNodeManager.getString("ftp.message.tolocal.path");
	private static final String FILE_SIZE_UPLOAD_EXCEEDS = FTPNodeManager.getString("ftp.message.exceeds.size.upload");
	private static final String FILE_SIZE_DOWNLOAD_EXCEEDS = FTPNodeManager.getString("ftp.message.exceeds.size.download");
	private static final String HAS_BEEN_OVERWRITTEN = FTPNodeManager.getString("ftp.message.overwrite");
	private static final String UPLOAD_COMPLETED = FTPNodeManager.getString("ftp.message.upload.complete");
	private static final String DOWNLOAD_COMPLETED = FTPNodeManager.getString("ftp.message.download.complete");
	private static final String INVALID_LOCAL_PATH = FTPNodeManager.getString("ftp.message.invalid.path");
	private static final String ERROR_REM_DIR_TO_FILE = FTPNodeManager.getString("ftp.message.error.download.remotedir.tofile");
	private static final String ERROR_LOC_DIR_TO_FILE = FTPNodeManager.getString("ftp.message.error.upload.localdir.tofile");
	private static final String INTO_LOCAL_FILE = FTPNodeManager.getString("ftp.message.into.local.file");
	private static final String INTO_REMOTE_FILE = FTPNodeManager.getString("ftp.message.into.remote.file");
	private static final String TRANSFER_UPLOAD_INTERRUPTED = FTPNodeManager.getString("ftp.message.transfer.interrupted.upload");
	private static final String TRANSFER_DOWNLOAD_INTERRUPTED = FTPNodeManager.getString("ftp.message.transfer.interrupted.download");
	private static final String EXPAND_FILE = FTPNodeManager.getString("ftp.message.expand.file");

	private final FTPConnectionInfo connectionInfo;
	private FTPClient ftpClient;
	private FTPLogger logger;
	private int transferType = FTP.ASCII_FILE_TYPE;
	/**
	 * isLocalFile, isRemoteFile and createDirs stay set between calls and must be set before each
	 * transferFile.
	 */
	private boolean isLocalFile = false;
	private boolean isRemoteFile = false;
	private boolean createDirs = true;
	private boolean aborted = false;

	public FTPFileSystemView(FTPConnectionInfo connectionInfo) throws URLException {
		this.connectionInfo = connectionInfo;
		this.host = connectionInfo.getHostName();
		this.pathPrefix = new FTPRemoteFile("ftp", connectionInfo.getFtpUser(), host, connectionInfo.getPort(), "");
	}

	public void setLogger(FTPLogger logger) {
		this.logger = logger;
	}

	private void log(String message, String type) {
		if (logger != null) {
			logger.printLog(message, type);
		}
	}

	/**
	 * Connects and logs in, replacing any earlier connection. The write flag only decides whether
	 * the connection is logged.
	 */
	public void initConnection(boolean write) throws Exception {
		ftpClient = new FTPClient();
		// The data connections of a passive transfer may come from another address of the server.
		ftpClient.setRemoteVerificationEnabled(false);
		if (write) {
			log(TRYING_TO_CONNECT + host + ":" + connectionInfo.getPort(), FTPLogger.CONNECTION_EVENT);
		}
		ftpClient.connect(host, connectionInfo.getPort());
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			String reply = ftpClient.getReplyString();
			ftpClient.disconnect();
			throw new Exception(CONNECTION_FAILED + ": " + reply);
		}
		if (!ftpClient.login(connectionInfo.getFtpUser(), connectionInfo.getPassword())) {
			String reply = ftpClient.getReplyString();
			ftpClient.disconnect();
			throw new Exception(AUTH_FAILED + ": " + reply);
		}
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(transferType);
		if (write) {
			log(CONNECTION_OK, FTPLogger.CONNECTION_EVENT);
		}
		String pwd = ftpClient.printWorkingDirectory();
		homeDir = new FTPRemoteFile(pathPrefix, pwd.endsWith("/") ? pwd : pwd + "/");
		actualPWD = homeDir;
	}

	/**
	 * @return the logged in client, connecting first where it is not connected
	 */
	public FTPClient getChannel(boolean write) throws Exception {
		if (!isConnected()) {
			initConnection(write);
		}
		return ftpClient;
	}

	public boolean isConnected() {
		return ftpClient != null && ftpClient.isConnected();
	}

	/**
	 * Marks the view as aborted, so that no further transfer is started.
	 */
	public void abort() throws IOException {
		aborted = true;
	}

	/**
	 * Logs out and disconnects; failures are printed, not thrown.
	 */
	public void closeConnection() {
		if (!isConnected()) {
			return;
		}
		log(CLOSING_CONNECTION + host, FTPLogger.CONNECTION_EVENT);
		try {
			ftpClient.logout();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		log(CONNECTION_CLOSED, FTPLogger.CONNECTION_EVENT);
	}

	/**
	 * @param type FTP.ASCII_FILE_TYPE or FTP.BINARY_FILE_TYPE, for the transfers from now on
	 */
	public void changeTransferType(int type) throws IOException {
		transferType = type;
		if (isConnected()) {
			ftpClient.setFileType(type);
		}
	}

	public URLFile getHomeDirectory() throws Exception {
		getChannel(false);
		return homeDir;
	}

	/**
	 * @return the home directory, the only root; none when the server cannot be reached
	 */
	public URLFile[] getRoots() {
		try {
			getChannel(false);
			return new URLFile[] { homeDir };
		} catch (Exception e) {
			e.printStackTrace();
			return new URLFile[0];
		}
	}

	/** @return the absolute form of the path: a relative one is taken from the home directory */
	private String absolute(String path) throws Exception {
		return path.startsWith("/") ? path : getHomeDirectory().getPath() + path;
	}

	/** @return the path without a trailing "/", except the top "/" itself */
	private static String trim(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String child(String dir, String name) {
		return (dir.endsWith("/") ? dir : dir + "/") + name;
	}

	/**
	 * @return the directory entries of the path, the "." and ".." entries left out
	 */
	private FTPFile[] list(String dir) throws Exception {
		ArrayList<FTPFile> entries = new ArrayList<FTPFile>();
		for (FTPFile entry : getChannel(false).listFiles(trim(dir))) {
			if (entry != null && !entry.getName().equals(".") && !entry.getName().equals("..")) {
				entries.add(entry);
			}
		}
		return entries.toArray(new FTPFile[entries.size()]);
	}

	/**
	 * @return the listing entry of the path, from its parent directory's listing; null when there
	 * is none
	 */
	private FTPFile stat(String path) throws Exception {
		String file = trim(absolute(path));
		if (file.equals("/")) {
			FTPFile root = new FTPFile();
			root.setName("/");
			root.setType(FTPFile.DIRECTORY_TYPE);
			return root;
		}
		int i = file.lastIndexOf('/');
		String name = file.substring(i + 1);
		for (FTPFile entry : list(file.substring(0, i + 1))) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Checks whether the file exists on the server; an FTPRemoteFile found gets the listing details,
	 * so that it then tells a directory from a file. Any failure counts as "does not exist".
	 */
	public boolean exists(URLFile file) {
		try {
			FTPFile entry = stat(file.getPath());
			if (entry != null && file instanceof FTPRemoteFile) {
				((FTPRemoteFile) file).fileDetails = entry;
			}
			return entry != null;
		} catch (Exception e) {
			return false;
		}
	}

	public URLFile[] getFiles(URLFile dir, boolean useFileHiding) throws Exception {
		ArrayList<URLFile> files = new ArrayList<URLFile>();
		try {
			for (FTPFile entry : list(absolute(dir.getPath()))) {
				if (useFileHiding && entry.getName().startsWith(".")) {
					continue;
				}
				files.add(new FTPRemoteFile(pathPrefix, child(dir.getPath(), entry.getName()) + (entry.isDirectory() ? "/" : ""), entry));
			}
		} catch (Exception e) {
			throw new URLException(CHANGE_DIR_ERROR, e.getMessage(), e);
		}
		return files.toArray(new URLFile[files.size()]);
	}

	/**
	 * Expands a pattern whose last name may hold the wildcards "*" and "?".
	 * @return the names (a directory's with a trailing "/") in the pattern's directory that match it
	 */
	public String[] expand(String wildcard) throws Exception {
		getChannel(true);
		log(EXPAND_FILE + " " + wildcard, FTPLogger.CONNECTION_EVENT);
		String path = absolute(wildcard);
		if (path.endsWith("/")) {
			return stat(path) == null ? new String[0] : new String[] { new FTPRemoteFile(pathPrefix, path).getName() + "/" };
		}
		int i = path.lastIndexOf('/');
		StringBuilder regex = new StringBuilder();
		for (char c : path.substring(i + 1).toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		Pattern pattern = Pattern.compile(regex.toString());
		ArrayList<String> names = new ArrayList<String>();
		for (FTPFile entry : list(path.substring(0, i + 1))) {
			if (pattern.matcher(entry.getName()).matches()) {
				names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * @return the directory holding the file or directory ("/a/b/" and "/a/b" give "/a/"), "" for a
	 * bare relative name, null for the top "/"
	 */
	public URLFile getParentDirectory(URLFile dir) throws URLException {
		String path = trim(dir.getPath());
		if (path.equals("/") || path.equals("")) {
			return null;
		}
		return new FTPRemoteFile(pathPrefix, path.substring(0, path.lastIndexOf('/') + 1));
	}

	public URLFile createFileObject(String path) throws URLException {
		return path.startsWith("/") || actualPWD == null ? new FTPRemoteFile(pathPrefix, path)
				: new FTPRemoteFile(actualPWD, path);
	}

	/**
	 * Creates the directory and those above it that are missing.
	 */
	private void mkdirs(String dir) throws Exception {
		String path = "";
		for (String name : trim(dir).split("/")) {
			if (name.length() > 0) {
				path += "/" + name;
				if (stat(path) == null) {
					ftpClient.makeDirectory(path);
				}
			}
		}
		if (stat(dir) == null) {
			throw new Exception(PERMISSION_DENIED + ": " + dir + " (" + ftpClient.getReplyString().trim() + ")");
		}
	}

	/**
	 * Transfers between the local file or directory and the remote one, as the flags set by
	 * setIsLocalFile and setIsRemoteFile say which is a file. A GET into a local directory and a
	 * PUT into a remote directory keep the name; directories go with all they hold. With
	 * createDirs, missing directories are created.
	 * @param maxFileSize the largest size of a file transferred, 0 for any
	 */
	public void transferFile(int direction, File localFile, URLFile remoteFile, long maxFileSize) throws Exception {
		getChannel(true);
		if (direction == FTP_GET) {
			String remotePath = absolute(remoteFile.getPath());
			File localDir = isLocalFile ? localFile.getParentFile() : localFile;
			if (remoteFile.isDir() && isLocalFile) {
				throw new Exception(ERROR_REM_DIR_TO_FILE + remotePath + " " + INTO_LOCAL_FILE + localFile.getAbsolutePath());
			}
			if (!localDir.exists()) {
				if (!createDirs) {
					throw new Exception(INVALID_LOCAL_PATH + " " + localDir.getAbsolutePath());
				}
				localDir.mkdirs();
			}
			if (remoteFile.isDir()) {
				downloadDirectory(remotePath, localDir, maxFileSize);
			} else {
				downloadFile(remotePath, isLocalFile ? localFile : new File(localDir, remoteFile.getName()), maxFileSize);
			}
		} else if (direction == FTP_PUT) {
			// An empty target is the home directory.
			String remotePath = remoteFile == null || remoteFile.getPath() == null || remoteFile.getPath().equals("")
					? getHomeDirectory().getPath() : absolute(remoteFile.getPath());
			if (isRemoteFile && !isLocalFile) {
				throw new Exception(ERROR_LOC_DIR_TO_FILE + localFile.getPath() + " " + INTO_REMOTE_FILE + remotePath);
			}
			String remoteDir = isRemoteFile ? remotePath.substring(0, remotePath.lastIndexOf('/') + 1) : remotePath;
			if (createDirs && stat(remoteDir) == null) {
				mkdirs(remoteDir);
			}
			if (!isLocalFile) {
				uploadDirectory(localFile, remoteDir, maxFileSize);
			} else {
				uploadFile(localFile, isRemoteFile ? remotePath : child(remoteDir, localFile.getName()), maxFileSize);
			}
		}
	}

	private void downloadDirectory(String remoteDir, File localParent, long maxFileSize) throws Exception {
		File dir = new File(localParent, new FTPRemoteFile(pathPrefix, remoteDir).getName());
		log(STARTING_DOWNLOAD_DIRECTORY + " " + remoteDir + " " + TO_LOCAL_PATH + " " + dir.getAbsolutePath(), FTPLogger.TRANSFER_EVENT);
		dir.mkdirs();
		for (FTPFile entry : list(remoteDir)) {
			if (entry.isDirectory()) {
				downloadDirectory(child(remoteDir, entry.getName()), dir, maxFileSize);
			} else {
				downloadFile(child(remoteDir, entry.getName()), new File(dir, entry.getName()), maxFileSize);
			}
		}
	}

	private void downloadFile(String remotePath, File target, long maxFileSize) throws Exception {
		FTPFile entry = stat(remotePath);
		if (maxFileSize > 0 && entry != null && entry.getSize() > maxFileSize) {
			throw new Exception(entry.getName() + " " + FILE_SIZE_DOWNLOAD_EXCEEDS);
		}
		log(STARTING_DOWNLOAD_FILE + " " + remotePath + " " + TO_LOCAL_PATH + " " + target.getAbsolutePath(), FTPLogger.TRANSFER_EVENT);
		if (target.exists() && !target.canWrite()) {
			throw new Exception(PERMISSION_DENIED + ": " + target.getAbsolutePath());
		}
		boolean targetExists = target.exists();
		if (aborted) {
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + remotePath);
		}
		boolean done = false;
		File part = File.createTempFile("ftp", ".part", target.getAbsoluteFile().getParentFile());
		try {
			try (OutputStream out = new FileOutputStream(part)) {
				done = ftpClient.retrieveFile(remotePath, out);
			}
			if (done) {
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			part.delete();
		}
		if (!done) {
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + remotePath + " (" + ftpClient.getReplyString().trim() + ")");
		}
		if (targetExists) {
			log(target.getAbsolutePath() + " " + HAS_BEEN_OVERWRITTEN, FTPLogger.WARNING_EVENT);
		}
		log(DOWNLOAD_COMPLETED, FTPLogger.TRANSFER_EVENT);
	}

	private void uploadDirectory(File source, String remoteParent, long maxFileSize) throws Exception {
		String dir = child(remoteParent, source.getName()) + "/";
		log(STARTING_UPLOAD_DIRECTORY + source.getPath() + " " + TO_REMOTE_PATH + dir, FTPLogger.TRANSFER_EVENT);
		if (stat(dir) == null && !ftpClient.makeDirectory(trim(dir))) {
			throw new Exception(PERMISSION_DENIED + ": " + dir + " (" + ftpClient.getReplyString().trim() + ")");
		}
		File[] files = source.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					uploadDirectory(file, dir, maxFileSize);
				} else {
					uploadFile(file, dir + file.getName(), maxFileSize);
				}
			}
		}
	}

	private void uploadFile(File source, String remotePath, long maxFileSize) throws Exception {
		if (maxFileSize > 0 && source.length() > maxFileSize) {
			throw new Exception(source.getName() + " " + FILE_SIZE_UPLOAD_EXCEEDS);
		}
		log(STARTING_UPLOAD_FILE + source.getAbsolutePath() + " " + TO_REMOTE_PATH + remotePath, FTPLogger.TRANSFER_EVENT);
		boolean targetExists = stat(remotePath) != null;
		if (aborted) {
			throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + source.getAbsolutePath());
		}
		boolean done;
		try (InputStream in = new FileInputStream(source)) {
			done = ftpClient.storeFile(remotePath, in);
		}
		if (!done) {
			throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + source.getAbsolutePath() + " (" + ftpClient.getReplyString().trim() + ")");
		}
		if (targetExists) {
			log(remotePath + " " + HAS_BEEN_OVERWRITTEN, FTPLogger.WARNING_EVENT);
		}
		log(UPLOAD_COMPLETED, FTPLogger.TRANSFER_EVENT);
	}

	public void setIsLocalFile(boolean isFile) {
		this.isLocalFile = isFile;
	}

	public void setIsRemoteFile(boolean isFile) {
		this.isRemoteFile = isFile;
	}

	public void setcreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
	}
}
