/*
 * Adapts a remote SFTP server, reached through the JSch library, to the URLSystemView file-browser
 * abstraction, and adds recursive upload and download between that server and the local disk. Each
 * public operation that needs the server first checks whether the shared ChannelSftp is connected
 * and, if not, calls initConnection. initConnection builds a fresh session from the
 * SFTPConnectionInfo held in connectionInfo and resets pathPrefix, actualPWD and homeDir.
 * transferFile is the transfer entry point: it reads the isLocalFile, isRemoteFile and createDirs
 * flags, which must be set through their setters beforehand, and dispatches to the recursive
 * download and upload helpers. Those helpers move the channel's remote working directory as they
 * go. The optional SFTPLogger receives progress and warning lines, and abort sets a flag that is
 * checked just before each single-file get or put.
 */
package it.velrotix.integration.sftp.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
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

import javax.swing.UIManager;

/**
 * 
 * Introduces an abstraction for the actual protocol handling. The interface allows to use different View and Chooser Components 
 * for different protocols. URLFile Objects are used to represent files and directories within files system view. The protocol 
 * handler has to handle protocol specific exceptions such as not-allowed read/write attempts and to throw the corresponding 
 * URLExceptions.
 * 
 */
public class SFTPFileSystemView extends URLSystemView {
	
	/**
	 * Direction codes compared by transferFile: SFTP_GET copies remote to local and SFTP_PUT
	 * copies local to remote. Any other value only connects and then does nothing.
	 */
	public static int SFTP_GET = 0;
	public static int SFTP_PUT = 1;
	
	/* SFTP session messages */
	public static final String ERROR_EVENT = SFTPNodeManager.getString("sftp.message.error");
	public static final String EXCEPTION_EVENT = SFTPNodeManager.getString("sftp.message.exception");
	public static final String WARNING_EVENT = SFTPNodeManager.getString("sftp.message.warning");
	public static final String CONNECTION_EVENT = SFTPNodeManager.getString("sftp.message.connection");
	public static final String TRANSFER_EVENT = SFTPNodeManager.getString("sftp.message.transfer");
	
	/**
	 * These message fragments are looked up once, when the class loads, and are concatenated with
	 * paths to build log lines and exception messages.
	 */
	private static final String TRYING_TO_CONNECT_SERVER = SFTPNodeManager.getString("sftp.message.trying.connect");
	private static final String CONNECTION_ESTABILISHED = SFTPNodeManager.getString("sftp.message.connection.ok");
	private static final String CLOSING_CONNECTION = SFTPNodeManager.getString("sftp.message.connection.closing");
	private static final String CONNECTION_CLOSED = SFTPNodeManager.getString("sftp.message.closed");
	private static final String PERMISSION_DENIED = SFTPNodeManager.getString("sftp.message.permission.denied");
	private static final String STARTING_UPLOAD_FILE = SFTPNodeManager.getString("sftp.message.starting.upload.file");
	private static final String STARTING_UPLOAD_DIRECTORY = SFTPNodeManager.getString("sftp.message.starting.upload.dir");
	private static final String STARTING_DOWNLOAD_FILE = SFTPNodeManager.getString("sftp.message.starting.download.file");
	private static final String STARTING_DOWNLOAD_DIRECTORY = SFTPNodeManager.getString("sftp.message.starting.download.dir");
	private static final String TO_REMOTE_PATH = SFTPNodeManager.getString("sftp.message.toremote.path");
	private static final String TO_LOCAL_PATH = SFTPNodeManager.getString("sftp.message.tolocal.path");
	private static final String TO_LOCAL_DIR = SFTPNodeManager.getString("sftp.message.tolocal.dir");
	private static final String FILE_SIZE_UPLOAD_EXCEEDS = SFTPNodeManager.getString("sftp.message.exceeds.size.upload");
	private static final String FILE_SIZE_DOWNLOAD_EXCEEDS = SFTPNodeManager.getString("sftp.message.exceeds.size.download");
	private static final String HAS_BEEN_OVERWRITTEN = SFTPNodeManager.getString("sftp.message.overwrite");
	private static final String UPLOAD_COMPLETED = SFTPNodeManager.getString("sftp.message.upload.complete");
	private static final String DOWNLOAD_COMPLETED = SFTPNodeManager.getString("sftp.message.download.complete");
	private static final String INVALID_LOCAL_PATH = SFTPNodeManager.getString("sftp.message.invalid.path");
	private static final String ERROR_REM_DIR_TO_FILE = SFTPNodeManager.getString("sftp.message.error.download.remotedir.tofile");
	private static final String ERROR_LOC_DIR_TO_FILE = SFTPNodeManager.getString("sftp.message.error.upload.localdir.tofile");
	private static final String INTO_LOCAL_FILE = SFTPNodeManager.getString("sftp.message.into.local.file");
	private static final String INTO_REMOTE_FILE = SFTPNodeManager.getString("sftp.message.into.remote.file");
	private static final String TRANSFER_UPLOAD_INTERRUPTED = SFTPNodeManager.getString("sftp.message.transfer.interrupted.upload");
	private static final String TRANSFER_DOWNLOAD_INTERRUPTED = SFTPNodeManager.getString("sftp.message.transfer.interrupted.download");
	private static final String EXPAND_FILE = SFTPNodeManager.getString("sftp.message.expand.file");
	
	// Permissions
	private static final int USR_W_PERMISSION = 0200; //owner have write permission
	/**
	 * Octal masks on the owner bits of an SFTP permission word, both tested before an upload. For
	 * example, mode 0755 passes both tests, while 0644 fails because 0644 & 0100 is 0.
	 */
	private static final int USR_X_PERMISSION = 0100; //owner have execution permission
	
	/**
	 * Error id given to the SftpException that transferFile throws when a directory would have to
	 * be copied into a single file.
	 */
	private static final int EXIT_SFTP_TRANSFER_FAILED = 920;
	
	private JSch jsch;
	private final UserInfo connectionInfo;
	/**
	 * The single channel shared by all operations. It is replaced by initConnection whenever it is
	 * null or disconnected, so every method that uses it checks that first.
	 */
	private ChannelSftp sftpChannel;
	/**
	 * Kept so that initConnection can disconnect a previous session before opening a new one, and
	 * so that closeConnection can end it.
	 */
	private Session session = null;
	private SFTPLogger sftpLogger = null;
	/**
	 * Tell transferFile whether the local and remote sides are single files (true) or directories
	 * (false). Both default to false, which means directories.
	 */
	private boolean isLocalFile = false;
	private boolean isRemoteFile = false;
	/**
	 * When true, transferFile creates missing local or remote directories. When false, a download
	 * to a missing local path fails with INVALID_LOCAL_PATH.
	 */
	private boolean createDirs = true;
	/**
	 * Only abort writes this flag, and once it is true every later file transfer in this view
	 * throws before it starts.
	 */
	private boolean aborted = false;
	
	
	/**
	 * Constructor for <code>SFTPFileSystemView</code> class.
	 *
	 */
	public SFTPFileSystemView(UserInfo connectionInfo) throws URLException {
		// Only stores connectionInfo; no connection is opened until an operation needs the
		// channel. initConnection later casts this value to SFTPConnectionInfo, so another
		// UserInfo type fails with a ClassCastException at connect time.
		this.connectionInfo = connectionInfo;
	}
	
	/**
	 * Creates a new FileSystemView object.
	 */
	public URLSystemView getFileSystemView() throws URLException {
        // Copies the look-and-feel's extension-hiding setting into the inherited field. The
        // listener registered below refreshes it whenever the look and feel changes.
        useSystemExtensionsHiding = 
            UIManager.getDefaults().getBoolean("FileChooser.useSystemExtensionHiding");
        UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
	            if (e.getPropertyName().equals("lookAndFeel")) {
	                useSystemExtensionsHiding = 
	                    UIManager.getDefaults().getBoolean("FileChooser.useSystemExtensionHiding");
	            }
	        }
	    });
		
		// The returned view is a new, unconnected instance built from the same connectionInfo.
		// None of this instance's channel, logger or flags carry over to it.
		return new SFTPFileSystemView(connectionInfo);        
	}
	
	public URLFile createNewFolder(URLFile containingDir) throws URLException {
		try {
			// Lazy connect or reconnect, the same guard used by every remote operation in this
			// class.
			if(sftpChannel == null ||
					!sftpChannel.isConnected()) {
				
				initConnection(true);
			}
			
			// NEWFOLDERSTRING is inherited. If an entry with that name already exists in
			// containingDir, the mkdir call fails and the error is wrapped below.
			URLFile newFolder = new SFTPFile(containingDir , NEWFOLDERSTRING);
			// The folder is created inside containingDir, at the path of the returned object.
			sftpChannel.mkdir(newFolder.getPath());
         
			return newFolder;
		}
		catch (Exception e) {
			// Any failure, including a failed connection, reaches the caller as a URLException
			// carrying NEWFOLDER_ERROR.
			throw new URLException(NEWFOLDER_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * The write flag only decides whether the two connection messages are logged; the connection
	 * itself is the same either way.
	 */
	protected void initConnection(boolean write) throws Exception {
		
		SFTPConnectionInfo sftpConnectionInfo = (SFTPConnectionInfo) connectionInfo;
		String hostName = sftpConnectionInfo.getHostName();
		int port = sftpConnectionInfo.getPort();
		String username = sftpConnectionInfo.getSftpUser();
		File keyFile = sftpConnectionInfo.getKeyFile();
		String passPhrase = sftpConnectionInfo.getPassphrase();
		
		// host and pathPrefix are inherited. pathPrefix holds the scheme, user, host and port with
		// an empty path, and every SFTPFile built later from pathPrefix is resolved against it.
		this.host = hostName;
		
		pathPrefix = new SFTPFile("sftp", username, hostName, port, "");
		
		// A new JSch instance is made on every connect, so identities added for an earlier
		// connection are not carried over.
		this.jsch = new JSch();
		if (sftpLogger != null) {
			// setLogger is called on the JSch class rather than on the instance, so the installed
			// logger covers all JSch activity in the process.
			JSch.setLogger(sftpLogger);
		}
		if (keyFile != null) {
			// Public-key authentication is added only when a key file is configured. Otherwise
			// authentication depends on what the UserInfo supplies through setUserInfo below.
			jsch.addIdentity(keyFile.getCanonicalPath(), passPhrase);
		}
		
		// Closes any earlier session before the field is overwritten, so reconnecting does not
		// leave the old session open.
		if (this.session != null) {
			this.session.disconnect();
		}
		this.session = jsch.getSession(username, hostName, port);
		session.setUserInfo(connectionInfo);
		if (sftpLogger != null && write) {
			sftpLogger.printLog(TRYING_TO_CONNECT_SERVER+hostName, CONNECTION_EVENT);
		}
		// Blocks until the session is established; a failure here propagates to whichever
		// operation triggered the connect.
		session.connect();

		Channel channel = session.openChannel("sftp");
		channel.connect();
		this.sftpChannel = (ChannelSftp) channel;
		if (sftpLogger != null && write) {
			sftpLogger.printLog(CONNECTION_ESTABILISHED, CONNECTION_EVENT);
		}
		
		// The login directory, with a trailing slash, becomes both the current and the home
		// directory. getRoots and the upload fallback in transferFile rely on homeDir.
		actualPWD = new SFTPFile(pathPrefix, sftpChannel.pwd()+"/");
		homeDir = actualPWD;
	}

	/**
	 * Marks the view as aborted, so that no further transfer is started.
	 */
	public void abort() throws IOException {
		// Only sets the flag. A get or put already running is not interrupted, because the flag is
		// checked before each following file.
		this.aborted = true; 
	}
	
	/**
	 * With a null dir, the name is taken from the server root: "a.txt" is passed to SFTPFile as
	 * "/a.txt" under pathPrefix.
	 */
	public URLFile createFileObject(URLFile dir, String filename) throws URLException {
		if (dir != null) {
			return new SFTPFile(dir, filename);
		} else {
			return new SFTPFile(pathPrefix,"/" + filename);
		}
	}
	
	public URLFile createFileObject(String path) throws URLException {
		// Resolved against actualPWD, which initConnection and setCurrentDir set.
		return new SFTPFile(actualPWD, path);
	}
	
	public URLFile createDirObject(String path) throws URLException {
		// The appended "/" is how directories are marked throughout this class, so "docs" becomes
		// "docs/", just as getFiles and expand do for listed directories.
		return new SFTPFile(actualPWD, path + "/");
	}
	
	/**
	 * A connection failure in this check propagates unwrapped; only failures of the listing itself
	 * are turned into URLException below.
	 */
	public URLFile[] getFiles(URLFile dir, boolean useFileHiding) throws Exception {
		ArrayList<URLFile> filesArray = new ArrayList<URLFile>();
		
		if(sftpChannel == null ||
				!sftpChannel.isConnected()) {
			
			initConnection(true);
		}
		
        try {	
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> filesList = sftpChannel.ls(dir.getPath());
	        
			if (filesList != null) {
				for (ChannelSftp.LsEntry lsEntry : filesList) {					
					
					// With useFileHiding, every dot-prefixed name is skipped. "." and ".." are
					// always skipped.
					boolean isHide = lsEntry.getFilename().startsWith(".");
					boolean isParent = lsEntry.getFilename().equals(".") || lsEntry.getFilename().equals("..");
					if ((useFileHiding && isHide) || isParent) {
						continue;
					}
					
					if (lsEntry.getAttrs().isDir()) {
						// Directories get a trailing "/" so that the SFTPFile built from them is
						// treated as a directory later, for example by downloadDirectory.
						filesArray.add(new SFTPFile(dir, lsEntry.getFilename() + "/", lsEntry));	
					} else {
						filesArray.add(new SFTPFile(dir, lsEntry.getFilename(), lsEntry));
					}
				}
			}
		} catch(Exception e) {
			throw new URLException(CHANGE_DIR_ERROR, e.getMessage(), e);
		}
		
        // Returns null rather than an empty array when nothing remains after filtering;
        // downloadDirectory checks for that null.
        if(filesArray.size()!=0) {
            return filesArray.toArray(new SFTPFile[filesArray.size()]);
        }
        
		return null;
	}
	
	public String[] expand(String wildcard) throws Exception {
		// Wildcard includes filename/dirname (ex *, test*, test?) and path information (absolute or relative)
		// Expected result (without path information) is a string array with 
		// all filenames and dir names
		if(sftpChannel == null ||
				!sftpChannel.isConnected()) {
			
			initConnection(true);
		}
		if (sftpLogger != null) {
			sftpLogger.printLog(EXPAND_FILE + " " + wildcard, SFTPLogger.CONNECTION_EVENT);
		}
		
		// If the wildcard itself names a directory, as judged by SFTPFile, only that name plus "/"
		// is returned, and no listing is made.
		SFTPFile remoteWc = new SFTPFile(wildcard);
		if (remoteWc.isDir()) {
			return new String[] { remoteWc.getName() + "/" }; 
		}
		@SuppressWarnings("unchecked")
		Vector<ChannelSftp.LsEntry> filesList = sftpChannel.ls(wildcard);
		String[] expanded = new String[filesList.size()];
		for (int i = 0; i < filesList.size(); i++) {
			ChannelSftp.LsEntry entry = filesList.get(i);
			expanded[i] = (entry.getAttrs().isDir()) ? entry.getFilename() + "/" : entry.getFilename();
		}
		
		return expanded;
	}
	
	public boolean isFileSystem(URLFile f) {
		return true;
	}
	
	public URLFile[] getRoots() {
		
		ArrayList<URLFile> rootsArray = new ArrayList<URLFile>();
		// The only root is homeDir, which stays null until initConnection has run.
		rootsArray.add(homeDir);
    	
        return rootsArray.toArray(new SFTPFile[rootsArray.size()]);
	}
	
	/**
	 * Returns <code>true</code> if <code>dir</code> is a file system drive, <code>false</code> otherwise.
	 */
	public boolean isDrive(URLFile dir) {
		return false;
	}
	
	/**
	 * Returns <code>true</code> if <code>dir</code> is a floppy disk drive, <code>false</code> otherwise.
	 */
	public boolean isFloppyDrive(URLFile dir) {
		return false;
	}
	
	/**
	 * Returns <code>true</code> if <code>dir</code> is the node of the directory tree
	 * where the computer itself is displayed.
	 * @param dir
	 * @return <code>true</code> if <code>dir</code> is the computer node, otherwise <code>false</code>
	 */
	public boolean isComputerNode(URLFile dir) {
		return false;
	}
	
	/**
	 * <p>Returns the parent for a file or null if not defined.</p>
	 * 
	 * <p>E.g. '/temp' is parent of '/temp/test.txt'.</p>
	 * 
	 * @param dir folder to check
	 * @return parent folder or null
	 */
	public URLFile getParentDirectory(URLFile dir) throws URLException {
		// The root, whose string form is pathPrefix's plus "/", has no parent. Otherwise the last
		// character is dropped before searching for the final "/", so "/a/b/" and "/a/b" both map
		// to "/a/". For example, "/temp/test/" becomes "/temp/test", the last slash is at index 5,
		// and the result is "/temp" plus "/", which is "/temp/".
		if (!dir.toString().equals(this.pathPrefix.toString()+"/")) {
			int i = dir.getPath().substring(0, dir.getPath().length()-1).lastIndexOf("/");
			return new SFTPFile(pathPrefix, dir.getPath().substring(0, i) + "/");
		}
		else
			return null;
	}
	
	/**
	 * <p>Returns the parent for a file.</p>
	 * 
	 * <p>E.g. '/temp' is parent of '/temp/test.txt'.</p>
	 * 
	 * @param file file to check
	 * @return parent folder
	 */
	public URLFile getParentFile(URLFile file) throws URLException {
		// Keeps everything up to and including the last "/", so "/temp/test.txt" becomes "/temp/".
		// A directory path ending in "/" maps to itself, which is why rename uses
		// getParentDirectory for directories.
		int i = file.getPath().lastIndexOf("/");
		return new SFTPFile(pathPrefix, file.getPath().substring(0, i+1));
	}
	
	/**
	 * Fields are left in place after disconnecting, so a later operation sees the channel as not
	 * connected and reconnects through initConnection.
	 */
	public void closeConnection() {
		try {
			if (sftpLogger != null) {
				sftpLogger.printLog(CLOSING_CONNECTION+host, CONNECTION_EVENT);
			}
			// The channel is disconnected if still connected, and the session whenever it exists.
			// Failures are printed, not thrown.
			if (this.sftpChannel != null && this.sftpChannel.isConnected()) {
				this.sftpChannel.disconnect();
			}
			if (this.session != null) {
				this.session.disconnect();
			}
			if (sftpLogger != null) {
				sftpLogger.printLog(CONNECTION_CLOSED, CONNECTION_EVENT);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPermitted(URLFile file) {
		// Cannot test the permission on modify data
		return true;
	}
	
	/**
	 * Returns the inherited actualPWD, which transfers change as they walk through remote
	 * directories.
	 */
	public URLFile getCurrentDir() {
		return getActualPWD();
	}
	
    /**
     * Renames a URLFile object.
     * @param oldFile
     * @param newName
     */
    public void rename(URLFile oldFile, String newName) throws Exception {
        try {
        	if(sftpChannel == null ||
					!sftpChannel.isConnected()) {
				
				initConnection(true);
    		}
        	
    		// The rename is done relative to the parent: the channel moves into the parent
    		// directory, then the old display name is renamed to newName there. The remote working
    		// directory stays at that parent afterwards.
    		URLFile parentDir = oldFile.isDir() ? getParentDirectory(oldFile) : getParentFile(oldFile);
    		sftpChannel.cd(parentDir.getPath());
    		sftpChannel.rename(getSystemDisplayName(oldFile), newName);
    		
        } catch (SftpException se) {
        	// Only SftpException is wrapped; connection errors and other exceptions propagate
        	// unchanged.
        	throw new URLException(RENAME_ERROR, se.getMessage(), se);
        }
    }
    
    /**
     * Deletes a remote file or directory.
     * 
     * @param file
     */
    public void delete(URLFile file) throws Exception {
        try {
        	if(sftpChannel == null ||
					!sftpChannel.isConnected()) {
				
				initConnection(true);
    		}
        	// No recursion happens here, so a directory is handed to rmdir with whatever contents
        	// it still has.
        	if (file.isDir()) {
        		sftpChannel.rmdir(file.getPath());
        	}
        	else {
        		sftpChannel.rm(file.getPath());
        	}
        } catch (SftpException se) {
        	se.printStackTrace();        	
            throw new URLException(DELETE_ERROR, se.getMessage(), se);        	
        }
    }
    
    /**
     * Deletes all of files array.
     * 
     * @param pb
     * @param file
     */
    public void deleteAll(StatusProgressBar pb, URLFile[] file) throws Exception {

    	for (int i = 0; i < file.length; i++) {
    		// Stops at the first failing delete: earlier entries stay deleted and later ones are
    		// not attempted.
    		delete(file[i]);
    	}
    }
    
    /**
     * Checks if the URLFile object exists on the remote machine
     * @param file	Remote file to check
     * @return <code>true</code> if the file exists
     */
    public boolean exists(URLFile file) {
    	boolean ok = false;
        try {
        	if(sftpChannel == null ||
					!sftpChannel.isConnected()) {
				
				initConnection(true);
    		}
        	// A successful lstat is taken to mean the entry exists. Any exception, including a
        	// failed reconnect, is read as "does not exist". lstat does not follow symbolic links,
        	// so a link counts as existing even when its target is missing.
        	SftpATTRS targetAttrs = this.sftpChannel.lstat(file.getPath());
        	targetAttrs.getPermissions();
        	ok = true;
        } catch (Exception se) {	      
        }
        
    	return ok;
    }
    
	/**
	 * Exposes the shared channel to callers. Unlike the other methods, it passes its write
	 * argument through, so a reconnect from here logs connection messages only when write is true.
	 */
	public ChannelSftp getChannel(boolean write) throws Exception {
		
		if((sftpChannel!=null) && (sftpChannel.isConnected())) {
			return sftpChannel;
		} else {
			initConnection(write);
			return sftpChannel;
		}
	}
	
	/**
	 * Returns 0 both for a missing file and for any error, so a result of 0 does not tell an empty
	 * file from a failed lookup.
	 */
	public long getFileSize(URLFile file) {
    	try {
			if(sftpChannel == null ||
					!sftpChannel.isConnected()) {
    			
    			initConnection(true);
    		}
    		if (!exists(file)) {
    			return 0;
    		}
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> filesList = sftpChannel.ls(file.getPath());
        	Iterator<ChannelSftp.LsEntry> it = filesList.iterator();
	        if (it.hasNext()) {
	        	ChannelSftp.LsEntry lsEntry = it.next();
	        	return lsEntry.getAttrs().getSize();
	        }
	        return 0;
		} catch (Exception se) {	      
        }
		return 0;
	}
	
	/**
	 * Evaluates the main parameters to start a Dir Download
	 * @param remoteFile
	 * @param localFile
	 * @param maxFileSize
	 * @throws Exception
	 */
	private void startDirDownload(URLFile remoteFile, File localFile, long maxFileSize) throws Exception {
		//local file permission
		if (localFile.canWrite()) {
			// Write permission is tested on localFile itself, because downloadDirectory creates
			// the copied directory as a new subdirectory inside it.
			downloadDirectory(remoteFile, localFile, maxFileSize);
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + localFile.getAbsolutePath());
		}
	}
	
	/**
	 * Evaluates the main parameters to start a File Download
	 * @param remoteFile
	 * @param localFileParent
	 * @param fileName
	 * @param maxFileSize
	 * @throws Exception
	 */
	private void startFileDownload(URLFile remoteFile, File localFileParent, String fileName, long maxFileSize) throws Exception {
		// Write permission is tested on the parent, because the target file may not exist yet.
		File localFile = new File(localFileParent, fileName);
		//local file permission
		if (localFileParent.canWrite()) {
			downloadFile(remoteFile, localFile, maxFileSize);
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + localFile.getAbsolutePath());
		}
	}
	
	/**
	 * Evaluates the main parameters to start a Dir Upload
	 * @param permissions
	 * @param sourceFile
	 * @param targetFile
	 * @param maxFileSize
	 * @throws Exception
	 */
	private void startDirUpload(int permissions, File sourceFile, URLFile targetFile, long maxFileSize) throws Exception {
		//remote file permissions
		if (((permissions & USR_W_PERMISSION) == USR_W_PERMISSION) 
				&& ((permissions & USR_X_PERMISSION) == USR_X_PERMISSION)) {
			// permissions belong to targetFile, as read by uploadDirectory. The channel moves into
			// targetFile so that it becomes the current directory for building the new path.
			this.sftpChannel.cd(targetFile.getPath());
			setCurrentDir(targetFile);
			SFTPFile newDir = null;
			// The separator test is made on targetFile, while the prefix comes from actualPWD,
			// which was just set from targetFile. With actualPWD at "/up/" and a local folder
			// "docs", the new remote directory is "/up/docs/".
			if (targetFile.getPath().endsWith("/") || targetFile.getPath().endsWith("\\")) {
				//target path already ends with a separator
				newDir = new SFTPFile(targetFile.getScheme(), targetFile.getUser(), 
						targetFile.getHost(), targetFile.getPort(), actualPWD.getPath() + sourceFile.getName() + "/");
			} else {
				newDir = new SFTPFile(targetFile.getScheme(), targetFile.getUser(), 
						targetFile.getHost(), targetFile.getPort(), actualPWD.getPath() + "/" + sourceFile.getName() + "/");
			}
			
			// An existing remote directory is reused, so a repeated upload merges into it instead
			// of failing.
			if(!exists(newDir)) {
				this.sftpChannel.mkdir(newDir.getPath());
			}
			this.sftpChannel.cd(newDir.getPath());
			
			// listFiles returns null on an I/O error; in that case nothing is uploaded and no
			// error is raised. Files go to uploadFile and subdirectories to uploadDirectory, each
			// with newDir as its target, so the local tree is rebuilt level by level.
			File[] files = sourceFile.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						uploadFile(files[i], newDir, maxFileSize);
					} else {
						uploadDirectory(files[i], newDir, maxFileSize);
					}
				}
			}
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + targetFile.getPath());
		}
	}
	
	/**
	 * Evaluates the main parameters to start a File Upload
	 * @param permissions
	 * @param sourceFile
	 * @param targetFile
	 * @param parentFile
	 * @param targetFileName
	 * @throws Exception
	 */
	private void startFileUpload(int permissions, File sourceFile, URLFile targetFile, URLFile parentFile, String targetFileName) throws Exception {
		if (this.sftpLogger != null) {
			// Logged before the permission test, so a denied upload still shows a start line.
			this.sftpLogger.printLog(STARTING_UPLOAD_FILE + sourceFile.getAbsolutePath() + " " + TO_REMOTE_PATH + " " + targetFile.getPath(), TRANSFER_EVENT);
		}
		//remote file permissions
		if (((permissions & USR_W_PERMISSION) == USR_W_PERMISSION) 
				&& ((permissions & USR_X_PERMISSION) == USR_X_PERMISSION)) {
			String parentDir = "";
			if (parentFile != null) {
				parentDir = parentFile.getPath();
			}
			// The channel moves to the directory that will receive the file, so the put below can
			// use a bare file name.
			if (!parentDir.equals("")) {
				//File and directories
				this.sftpChannel.cd(parentDir);
				setCurrentDir(parentFile);
			} else {
				//only File
				this.sftpChannel.cd(targetFile.getPath());
				setCurrentDir(targetFile);
			}
			boolean targetExists = false;
			// A non-empty name uploads the file under that name into parentFile; an empty name
			// keeps the local file's name inside targetFile.
			if (!targetFileName.equals("")) {
				SFTPFile file = new SFTPFile("sftp", parentFile.getUser(), parentFile.getHost(), parentFile.getPort(),
						parentFile.getPath() + targetFileName);
				// Existence is checked before the put only to decide whether to log an overwrite
				// warning afterwards. An existing file is overwritten in either case.
				targetExists = exists(file);
				if (aborted) {
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath());
				}
				try {
					this.sftpChannel.put(sourceFile.getAbsolutePath(), targetFileName);
				} catch (Throwable t) {
					t.printStackTrace();
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath(), t);
				}
				if (targetExists && sftpLogger != null) {
					sftpLogger.printLog(file.getPath() + " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
				}
			} else {
				SFTPFile file = new SFTPFile("sftp", targetFile.getUser(), targetFile.getHost(), targetFile.getPort(),
						targetFile.getPath() + sourceFile.getName());
				targetExists = exists(file);
				if (aborted) {
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath());
				}
				try {
					this.sftpChannel.put(sourceFile.getAbsolutePath(), sourceFile.getName());
				} catch (Throwable t) {
					t.printStackTrace();
					throw new Exception(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath(), t);
				}
				if (targetExists && sftpLogger != null) {
					sftpLogger.printLog(file.getPath() + " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
				}
			}
			if (sftpLogger != null) {
				sftpLogger.printLog(UPLOAD_COMPLETED, TRANSFER_EVENT);
			}
		} else {
			throw new Exception(PERMISSION_DENIED + ": " + targetFile.getPath());
		}
	}
	
	public void transferFile(int direction, File localFile, URLFile remoteFile, long maxFileSize) throws Exception {
    	if (this.sftpChannel == null || !this.sftpChannel.isConnected()) {
    		initConnection(true);
    	}
    	
    	// Download cases: a remote directory into a local file is rejected; a remote directory
    	// goes into a local directory, created when missing if createDirs allows; a remote file
    	// into a local directory keeps its remote name; a remote file into a local file path is
    	// written under the local name in that file's parent.
    	if (direction == SFTP_GET) {   	
	    	if (remoteFile.isDir()) {
	    		//local file is not dir
	        	if (isLocalFile) {
	            	throw new SftpException(EXIT_SFTP_TRANSFER_FAILED, ERROR_REM_DIR_TO_FILE + remoteFile.getPath()+ " " 
	            			+ INTO_LOCAL_FILE + localFile.getAbsolutePath());
	            	
	    		} else {
	    			if (localFile.exists()) {
	    				startDirDownload(remoteFile, localFile, maxFileSize);
	    			} else {
	    				//createDirs parameter -> allow the creation of the directories
	    				if (this.createDirs) {
	    					File dir = new File(localFile.getAbsolutePath());
		    				// The result of mkdirs is not checked. If the directory still does not
		    				// exist afterwards, no download is started and no exception is thrown.
		    				dir.mkdirs();
		    				if (localFile.exists()) {
		    					startDirDownload(remoteFile, localFile, maxFileSize);
		    				}
	    				} else {
	    					throw new Exception(INVALID_LOCAL_PATH + " " + localFile.getAbsolutePath());
	    				}
	    			}
	    		}
	    	} else if (!remoteFile.isDir()) {
	        	if (!isLocalFile) {
	    			if (localFile.exists()) {
	    				startFileDownload(remoteFile, localFile, remoteFile.getName(), maxFileSize);
	    			} else {
	    				//createDirs parameter -> allow the creation of the directories
	    				if (this.createDirs) {
	    					File dir = new File(localFile.getAbsolutePath());
		    				dir.mkdirs();
		    				if (localFile.exists()) {
		    					startFileDownload(remoteFile, dir, remoteFile.getName(), maxFileSize);
		    				}
	    				} else {
	    					throw new Exception(INVALID_LOCAL_PATH + " " + localFile.getAbsolutePath());
	    				}
	    			}
	    		} else {
	    			// getAbsoluteFile is taken first so that a bare relative name such as
	    			// "out.txt" still has a parent, the process working directory.
	    			File parent = localFile.getAbsoluteFile().getParentFile();
	    			if (parent.exists()) {
	    				startFileDownload(remoteFile, parent, localFile.getName(), maxFileSize);
	    			} else {
	    				//createDirs parameter -> allow the creation of the directories
	    				if (this.createDirs) {
	    					File dir = new File(localFile.getParent());
		    				dir.mkdirs();
		    				if (dir.exists()) {
		    					startFileDownload(remoteFile, dir, localFile.getName(), maxFileSize);
		    				}
	    				} else {
	    					throw new Exception(INVALID_LOCAL_PATH + " " + localFile.getAbsolutePath());
	    				}
	    			}
	    		}
	    	}
    	} else if (direction == SFTP_PUT) {
    		// A missing or empty remote path falls back to the login directory that initConnection
    		// recorded.
    		if ((remoteFile == null) || (remoteFile.getPath() == null) || (remoteFile.getPath().equals(""))) {
    			//if there isn't the path of the TargetFile
    			remoteFile = homeDir;
    		}
    		// Remote directory target: it is created together with any missing ancestors when
    		// createDirs is set, then the local file or the whole local directory is uploaded into
    		// it.
    		if (!isRemoteFile) {
    			if (!exists(remoteFile) && this.createDirs) {
    				//create the folders that not exist
    				SFTPFile dir = new SFTPFile("sftp", remoteFile.getUser(), remoteFile.getHost(), remoteFile.getPort(), remoteFile.getPath());
    				mkdirs(dir);
    				//check the permissions
    				if (!exists(dir)) {
    					throw new Exception(PERMISSION_DENIED + ": " + remoteFile.getPath());
    				}
    			}
    			if (isLocalFile) {
    				uploadFile(localFile, remoteFile, maxFileSize);
    			} else {
    				//is local dir
    				uploadDirectory(localFile, remoteFile, maxFileSize);
    			}
        	} else if (isRemoteFile) {
        		//TargetFile is file
        		if (!exists(remoteFile) && this.createDirs) {
    				//create the folders that not exist
        			URLFile parentFile = getParentDirectory(remoteFile);
    				mkdirs(parentFile);
    				//not valid permissions
    				if (!exists(parentFile)) {
    					throw new Exception(PERMISSION_DENIED + ": " + remoteFile.getPath());
    				}
    			}
        		// A local directory cannot be written into a remote file name, so it is rejected
        		// here, possibly after the parent directories have already been created.
        		if (!isLocalFile) {
        			//LocalFile is a dir and TargetFile is a file
        			throw new SftpException(EXIT_SFTP_TRANSFER_FAILED, ERROR_LOC_DIR_TO_FILE + localFile.getPath()+ " " 
	            			+ INTO_REMOTE_FILE + remoteFile.getPath());
        		}
        		uploadFile(localFile, remoteFile, maxFileSize);
        	}
		} 
	}
	
	/**
	 * Creating the missing folders
	 * @param file
	 * @throws Exception
	 */
	private void mkdirs(URLFile file) throws Exception {
		// Recursion goes upward until it reaches the first ancestor that exists, then creates
		// directories on the way back down. For "/a/b/c/" with only "/a/" present, it creates
		// "/a/b/" and then "/a/b/c/".
		if (!exists(file)) {
			URLFile parentFile = getParentDirectory(file);
			mkdirs(parentFile);
			try {
				this.sftpChannel.mkdir(file.getPath());
			} catch (SftpException se) {
				throw new Exception(se.getMessage() + ": " + file.getPath(), se);
			}
		}
	}
	
	private void downloadDirectory(URLFile sourceFile, File targetFile, long maxFileSize) throws Exception {
		if (sftpLogger != null) {
			sftpLogger.printLog(STARTING_DOWNLOAD_DIRECTORY + " " + sourceFile.getPath() + " " + TO_LOCAL_DIR + " " + targetFile.getAbsolutePath(), TRANSFER_EVENT);
		}
		URLFile parent = getParentDirectory(sourceFile);
		setCurrentDir(parent);
		String sourceName = getSystemDisplayName(sourceFile);
		// The local copy is a new directory named by getSystemDisplayName of sourceFile, placed
		// inside targetFile. Each nested remote directory repeats this inside it.
		File dir = new File(targetFile, sourceName);
		dir.mkdirs();
		// Hiding is off, so dot-files are copied too. A null result, meaning an empty remote
		// directory, leaves only the empty local directory.
		URLFile[] files = getFiles(sourceFile, false);
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDir()) {
					downloadDirectory(files[i], dir, maxFileSize);
				} else {
					downloadFile(files[i], dir, maxFileSize);
				}
			}
		}
	}
	
	private void downloadFile(URLFile sourceFile, File targetFile, long maxFileSize) throws Exception {
		// A maxFileSize of 0 or less disables the limit. With a limit of 1000, a 1500-byte file
		// throws before anything is logged or copied. Because getFileSize returns 0 on error, a
		// file whose size cannot be read passes the check.
		if ((maxFileSize > 0) && (getFileSize(sourceFile) > maxFileSize)) {
			String message = sourceFile.getName()+" " + FILE_SIZE_DOWNLOAD_EXCEEDS;
			throw new Exception(message);
		}
		if (sftpLogger != null) {
			sftpLogger.printLog(STARTING_DOWNLOAD_FILE +" "+ sourceFile.getPath() +" "+ TO_LOCAL_PATH +" "+ targetFile.getCanonicalPath(), TRANSFER_EVENT);
		}
		URLFile parent = getParentFile(sourceFile);
		String parentName = parent.getPath();
		setCurrentDir(parent);
		// The channel moves into the remote parent so that get can use the bare display name.
		this.sftpChannel.cd(parentName);
		boolean targetExists = false;
		File target = null;
		// An existing directory target receives the file under its remote name, and the overwrite
		// warning is logged after the transfer. An existing file target is warned about before the
		// transfer. An unwritable existing target is denied. A path that does not exist is used as
		// the new file's name.
		if (targetFile.exists()) {
			if (targetFile.canWrite()) {
				if (targetFile.isDirectory()) {
					target = new File(targetFile.getPath(), sourceFile.getName());
					targetFile = target;
					if (target.exists() && target.canRead()) {
						targetExists = true;
					}
				} else if (!targetFile.isDirectory() && sftpLogger != null) {
					sftpLogger.printLog(targetFile.getAbsolutePath() + " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
				}
			} else {
				//local target file permissions
				throw new Exception(PERMISSION_DENIED + ": " + targetFile.getAbsolutePath());
			}
		}
		if (aborted) {
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + sourceFile.getPath());
		}
		try {
			this.sftpChannel.get(getSystemDisplayName(sourceFile), targetFile.getAbsolutePath());
		} catch (Throwable t) {
			t.printStackTrace();
			throw new Exception(TRANSFER_DOWNLOAD_INTERRUPTED + sourceFile.getPath(), t);
		}
		if (this.sftpLogger != null){
			if (targetExists) {
				this.sftpLogger.printLog(targetFile.getAbsolutePath() + " " + HAS_BEEN_OVERWRITTEN, WARNING_EVENT);
			}	
			this.sftpLogger.printLog(DOWNLOAD_COMPLETED, TRANSFER_EVENT);
		}
	}
	
	private void uploadDirectory(File sourceFile, URLFile targetFile, long maxFileSize) throws Exception {
		if (this.sftpLogger != null) {
			this.sftpLogger.printLog(STARTING_UPLOAD_DIRECTORY + sourceFile.getPath() + " " + TO_REMOTE_PATH + targetFile.getPath(), TRANSFER_EVENT);
		}
		// The default assumes owner write and execute, so a target whose attributes cannot be read
		// still passes the check in startDirUpload.
		int permissions = USR_W_PERMISSION | USR_X_PERMISSION; //owner write and execute
		try {
			SftpATTRS targetAttrs = this.sftpChannel.lstat(targetFile.getPath());
			if (targetAttrs != null) {
				// An existing target that is not a directory is logged as an error and skipped
				// without throwing.
				if(!targetAttrs.isDir()) {
						if (sftpLogger != null)
							sftpLogger.printLog(ERROR_LOC_DIR_TO_FILE, ERROR_EVENT);
						return;
				}
				permissions = targetAttrs.getPermissions();
			}
		} catch (Throwable e) {
			// Any lstat failure is printed and ignored, and the default permissions are kept.
			e.printStackTrace();
		}			
		startDirUpload(permissions, sourceFile, targetFile, maxFileSize);
	}
	
	private void uploadFile(File sourceFile, URLFile targetFile, long maxFileSize) throws Exception {
		// The limit is checked against the local file length; 0 or less means no limit.
		if ((maxFileSize > 0) && (sourceFile.length() > maxFileSize)) {
			String message = sourceFile.getName() + " " + FILE_SIZE_UPLOAD_EXCEEDS;
			throw new Exception(message);
		}
		// For a file target, the parent's permissions decide, and the file takes the target's
		// name. For a directory target, that directory's permissions decide, and the local name is
		// kept.
		if (!targetFile.isDir()) {
			URLFile parentFile = getParentDirectory(targetFile);
			String targetFileName = targetFile.getName();
			// lstat failures here are not caught and propagate to transferFile's caller.
			SftpATTRS targetAttrs = this.sftpChannel.lstat(parentFile.getPath());
			//remote parent permissions
			int permissions = targetAttrs.getPermissions();
			startFileUpload(permissions, sourceFile, targetFile, parentFile, targetFileName);
		} else {
			if (!targetFile.isDir()) {
				sftpLogger.printLog(TRANSFER_UPLOAD_INTERRUPTED + sourceFile.getAbsolutePath(), ERROR_EVENT);
				URLException ex = new URLException(UPLOAD_ERROR, UPLOAD_ERROR_MESSAGE);
				sftpLogger.printError(ex.getMessage(), ex);
				ex.printStackTrace();
				throw ex;
			}
			SftpATTRS targetAttrs = this.sftpChannel.lstat(targetFile.getPath());
			//remote targetFile permissions 
			int permissions = targetAttrs.getPermissions();
			startFileUpload(permissions, sourceFile, targetFile, null, "");
		}
	}
	
	public boolean isConnected() {
		return this.sftpChannel != null && this.sftpChannel.isConnected();
	}
	
	public void setIsLocalFile(boolean isFile) {
		// Read by transferFile, so it must be set before each transfer whose sides differ from the
		// previous one.
		this.isLocalFile = isFile;
	}
	
	public void setIsRemoteFile(boolean isFile) {
		this.isRemoteFile = isFile;
	}
	
	public void setcreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
	}
	
	public void setHtmlLogger(SFTPLogger logger) {
		// The logger is also installed into JSch on the next initConnection; null disables all
		// logging in this class.
		this.sftpLogger = logger;
	}
}
