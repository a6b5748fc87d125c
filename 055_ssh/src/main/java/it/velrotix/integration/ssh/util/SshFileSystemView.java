/*
 * Gives a file-chooser style view of a remote host reached over SFTP through JSch, and copies
 * files and directory trees between the local disk and that host. Nothing connects at
 * construction; each operation checks the shared channel and calls initConnection when it is
 * missing or closed, which also sets host, pathPrefix, actualPWD and homeDir. transferFile is the
 * entry point for copies: the caller sets the isLocalFile and isRemoteFile flags first, then
 * transferFile sends work through startFile/startDir helpers to downloadFile, downloadDirectory,
 * uploadFile and uploadDirectory. Those helpers cd the single shared channel before relative put
 * and get calls, so they change its current directory for later calls. abort sets a flag that is
 * checked just before each put or get and is never cleared for this instance.
 */
package it.velrotix.integration.ssh.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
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

public class SshFileSystemView extends URLSystemView
{
    /**
     * Direction codes compared by transferFile; any other value makes it connect and then do
     * nothing.
     */
    public static int SFTP_GET = 0;
    public static int SFTP_PUT = 1;

    /**
     * Public event categories, passed as the second argument of the logger's printLog calls; the
     * texts come from SshNodeManager.getString.
     */
    public static final String ERROR_EVENT = 
        SshNodeManager.getString("ssh.message.error");
    public static final String EXCEPTION_EVENT = 
        SshNodeManager.getString("ssh.message.exception");
    public static final String WARNING_EVENT = 
        SshNodeManager.getString("ssh.message.warning");
    public static final String CONNECTION_EVENT =
        SshNodeManager.getString("ssh.message.connection");
    public static final String TRANSFER_EVENT =
        SshNodeManager.getString("ssh.message.transfer");

    /**
     * Private message fragments that are joined with paths to build the logger's lines.
     */
    private static final String TRYING_TO_CONNECT_SERVER =
        SshNodeManager.getString("ssh.message.trying.connect");
    private static final String CONNECTION_ESTABILISHED =
        SshNodeManager.getString("ssh.message.connection.ok");
    private static final String CLOSING_CONNECTION =
        SshNodeManager.getString("ssh.message.connection.closing");
    private static final String CONNECTION_CLOSED = 
        SshNodeManager.getString("ssh.message.closed");
    private static final String PERMISSION_DENIED =
        SshNodeManager.getString("ssh.message.permission.denied");
    private static final String STARTING_UPLOAD_FILE =
        SshNodeManager.getString("ssh.message.starting.upload.file");
    private static final String STARTING_UPLOAD_DIRECTORY =
        SshNodeManager.getString("ssh.message.starting.upload.dir");
    private static final String STARTING_DOWNLOAD_FILE =
        SshNodeManager.getString("ssh.message.starting.download.file");
    private static final String STARTING_DOWNLOAD_DIRECTORY =
        SshNodeManager.getString("ssh.message.starting.download.dir");
    private static final String TO_REMOTE_PATH =
        SshNodeManager.getString("ssh.message.toremote.path");
    private static final String TO_LOCAL_PATH =
        SshNodeManager.getString("ssh.message.tolocal.path");
    private static final String TO_LOCAL_DIR =
        SshNodeManager.getString("ssh.message.tolocal.dir");
    private static final String FILE_SIZE_UPLOAD_EXCEEDS =
        SshNodeManager.getString("ssh.message.exceeds.size.upload");
    private static final String FILE_SIZE_DOWNLOAD_EXCEEDS =
        SshNodeManager.getString("ssh.message.exceeds.size.download");
    private static final String HAS_BEEN_OVERWRITTEN =
        SshNodeManager.getString("ssh.message.overwrite");		
    private static final String UPLOAD_COMPLETED =
        SshNodeManager.getString("ssh.message.upload.complete");          
    private static final String DOWNLOAD_COMPLETED =
        SshNodeManager.getString("ssh.message.download.complete");          
    private static final String DOWNLOAD_COMPLETED_OF =
        SshNodeManager.getString("ssh.message.download.complete.of");          
    private static final String ERROR_REM_DIR_TO_FILE =
        SshNodeManager.getString("ssh.message.error.download.remotedir.tofile");
    private static final String ERROR_LOC_DIR_TO_FILE =
        SshNodeManager.getString("ssh.message.error.upload.localdir.tofile");
    private static final String INTO_LOCAL_FILE =
        SshNodeManager.getString("ssh.message.into.local.file");
    private static final String INTO_REMOTE_FILE =
        SshNodeManager.getString("ssh.message.into.remote.file");
    private static final String TRANSFER_UPLOAD_INTERRUPTED =
	SshNodeManager.getString("ssh.message.transfer.interrupted.upload");
    private static final String TRANSFER_DOWNLOAD_INTERRUPTED =
	SshNodeManager.getString("ssh.message.transfer.interrupted.download");
    
    /**
     * Owner write and owner execute bits of a POSIX mode: 1<<7 is 128 (octal 0200) and 1<<6 is 64
     * (octal 0100). For mode 0755 (493), 493&128 is 128 and 493&64 is 64, so an upload is allowed;
     * for 0644 (420), 420&64 is 0, so it is refused.
     */
    private static final int USR_W_PERMISSION = 1 << 7;
    private static final int USR_X_PERMISSION = 1 << 6;
    
    /**
     * Id given to the SftpException that transferFile throws when one side is a directory and the
     * other side is a file.
     */
    private static final int EXIT_SFTP_TRANSFER_FAILED = 0x398;

    /**
     * Replaced by a new JSch object on every initConnection, so identities added for one
     * connection do not carry over to the next.
     */
    private JSch jsch;
    private final UserInfo connectionInfo;
    /**
     * The one channel that all operations share, including its current directory, which the
     * transfer helpers change with cd.
     */
    private ChannelSftp sftpChannel;
    /**
     * Disconnected by initConnection before it is replaced, and by closeConnection.
     */
    private Session session = null;
    private SshLogger sshLogger = null;
    /**
     * Set only through setIsLocalFile and setIsRemoteFile and read by transferFile, so they must
     * be set before each call; they keep their value between calls.
     */
    private boolean isLocalFile = false;
    private boolean isRemoteFile = false;
    /**
     * Set only by abort and never reset, so once it is true every later put or get of this
     * instance throws before it starts.
     */
    private boolean aborted = false;

    /**
     * Only stores the connection info; initConnection later casts it to SshConnectionInfo.
     */
    public SshFileSystemView(UserInfo connectionInfo)
        throws URLException
    {
        this.connectionInfo = connectionInfo;
    }

	/**
	 * Reads the look-and-feel flag for extension hiding and returns a fresh view over the same
	 * connection info; that view has its own channel, which is not yet opened.
	 */
	@Override
	public URLSystemView getFileSystemView() throws URLException {
		useSystemExtensionsHiding =
			UIManager.getDefaults().getBoolean("FileChooser.useSystemExtensionHiding");
		// Keeps useSystemExtensionsHiding in step when the look and feel changes after this call.
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("lookAndFeel")) {
					useSystemExtensionsHiding =
						UIManager.getDefaults().getBoolean("FileChooser.useSystemExtensionHiding");
				}
			}
		});
		// The new view shares only connectionInfo; it does not get the channel, the logger or the
		// transfer flags.
		return new SshFileSystemView(connectionInfo);
	}
	
    /**
     * Connects quietly if needed, then creates a directory named NEWFOLDERSTRING inside
     * containingDir. Every failure, including one from mkdir when that name already exists, is
     * rethrown as a URLException with NEWFOLDER_ERROR.
     */
    @Override
	public URLFile createNewFolder(URLFile containingDir)
	    throws URLException 
	{
		try {
			if (sftpChannel == null || !sftpChannel.isConnected()) {
				initConnection(false);
			}
			// The folder object is built before mkdir, so its path is the one sent to the server.
			URLFile newFolder = new SshFile(containingDir, NEWFOLDERSTRING);
			sftpChannel.mkdir(newFolder.getPath());
			return newFolder;
		}
	    catch (Exception e) {
	        throw new URLException(NEWFOLDER_ERROR,e.getMessage(),e);
	    }
	}
		
	    /**
	     * Opens a new session and SFTP channel. When write is false the connect is quiet: a
	     * logger's level is lowered to FATAL_VERBOSE for the duration, and the connection messages
	     * are printed only when write is true.
	     */
	    protected void 
	    initConnection(boolean write) 
	    	throws URLException, JSchException, 
	    	       IOException, SftpException
	    {
			// connectionInfo must be an SshConnectionInfo, or the cast throws ClassCastException
			// before any network work.
			SshConnectionInfo sshConnectionInfo = 
	    		(SshConnectionInfo) connectionInfo;
	    	
	    	String hostName =
	    		sshConnectionInfo.getHostName();
	    	int port = sshConnectionInfo.getPort();
	    	String username = sshConnectionInfo.getSshUser();
	    	File keyFile = sshConnectionInfo.getKeyFile();
	    	String passPhrase = sshConnectionInfo.getPassphrase();
	    	
	    	// host and pathPrefix are set before connecting, so they name the target even if the
	    	// connect below throws.
	    	host = hostName;
	    	pathPrefix = new SshFile("sftp",username,hostName,port,"");
	    	
	    	// The level is saved and restored under the same condition, !write with a logger
	    	// present, so -1 is never written back.
	    	int currentLevel = -1;
	    	if (!write && sshLogger != null) {
	    		currentLevel = sshLogger.getLogLevel();
	    		sshLogger.setLogLevel(SshNode.FATAL_VERBOSE);
	    	}
	    	
	    	jsch = new JSch();
	    	
	    	if (sshLogger != null) {
	    		// JSch.setLogger is static, so the logger applies to every JSch instance in the
	    		// JVM, not just this one.
	    		JSch.setLogger(sshLogger);
	    	}
	    	
			// Without a key file, authentication relies on what the UserInfo given to the session
			// supplies.
			if(keyFile != null) {
				jsch.addIdentity(keyFile.getCanonicalPath(), 
								 passPhrase);
			}
			
			// An old session is closed before a new one replaces it, so reconnecting drops the
			// previous session.
			if (session != null) {
				session.disconnect();
			}
			session = jsch.getSession(username, hostName, port);
			session.setUserInfo(connectionInfo);
			
			if (sshLogger != null && write) {
				sshLogger.printLog(TRYING_TO_CONNECT_SERVER+hostName,
	       						   CONNECTION_EVENT);
			}
			
	  		// The session must be connected before the "sftp" channel can be opened and connected
	  		// on it.
	  		session.connect();
			Channel channel=session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp)channel;
			
			if (sshLogger!=null && write) {
				sshLogger.printLog(CONNECTION_ESTABILISHED,
					       		   CONNECTION_EVENT);
			}
			
			// The login directory from pwd gets a trailing "/" to mark it as a directory:
			// "/home/u" becomes "/home/u/". homeDir is the same object, so getRoots returns this
			// directory.
			actualPWD = 
				new SshFile(pathPrefix,sftpChannel.pwd()+"/");
			homeDir = actualPWD;
			
			if (!write && sshLogger != null) {
				sshLogger.setLogLevel(currentLevel);
			}
	    }
	    
      /**
       * Only raises the flag; a put or get already running finishes, and the flag is checked
       * before the next transfer step.
       */
      public void abort() throws IOException {
    		aborted = true;
      }

    /**
     * With no dir the name is rooted at the remote root: filename "etc" gives path "/etc".
     */
    public URLFile createFileObject(URLFile dir, String filename)
	    throws URLException
	{	    
        if (dir!=null)
            return new SshFile(dir,filename);            
        else
            return new SshFile(pathPrefix,"/"+filename);
	}
    
    /**
     * The path is resolved against actualPWD, so the result depends on the last directory the view
     * moved to.
     */
    public URLFile createFileObject(String path)
	    throws URLException
	{
        return new SshFile(actualPWD,path);
	}
    
    /**
     * The trailing "/" is the same directory marker that getFiles and getParentDirectory rely on.
     */
    public URLFile createDirObject(String path)
	    throws URLException
	{
        return new SshFile(actualPWD,path+"/");
	}
    
    /**
     * Lists one remote directory as file objects. The method returns null, not an empty array,
     * when nothing is left after filtering. ls errors are wrapped as CHANGE_DIR_ERROR, but
     * connection errors from initConnection propagate unwrapped because they happen outside the
     * try.
     */
    public URLFile[] getFiles(URLFile dir, boolean useFileHiding)
	    throws Exception
	{
	    ArrayList<URLFile> filesArray = new ArrayList<URLFile>();
	    	    
	   	// This is a loud connect, so connection messages are logged when a listing triggers one.
	   	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(true);
    	}
	    
	    try {
	        Vector<LsEntry> filesList=sftpChannel.ls(dir.getPath());
	        if (filesList!=null)
	        {
	            for(LsEntry lsEntry: filesList) {
        		    // "." and ".." also start with a dot, but isParent drops them whether or not
        		    // hiding is on.
        		    boolean isHide = lsEntry.getFilename().startsWith(".");
        		    boolean isParent =lsEntry.getFilename().equals(".") ||
        		                      lsEntry.getFilename().equals("..");
        		    
        		        if ((useFileHiding && isHide) ||isParent)
        		            continue;
        		        else {
        		            // Directories get a trailing "/" so that later path arithmetic treats
        		            // them as directories; each entry also carries its LsEntry.
        		            if (lsEntry.getAttrs().isDir())
        		                filesArray.add(
        		                   new SshFile(dir,
        		                               lsEntry.getFilename()+"/",
        		                               lsEntry));
        		            else
        		                filesArray.add(
        		                   new SshFile(dir,
        		                               lsEntry.getFilename(),
        		                               lsEntry));
        		    	}
	            }
	        }
	    }
	    catch (Exception e) {
	        throw new URLException(CHANGE_DIR_ERROR,e.getMessage(),e);
	    }
	    
        // The array is typed SshFile[]; callers must handle a null result for an empty directory.
        if (filesArray.size()!=0)
            return filesArray.toArray(new SshFile[filesArray.size()]);
        else
            return null;
	}
        
    public boolean isFileSystem(URLFile f) {
		return true;
	}
	
	/**
	 * The only root is homeDir, which stays null until a connection has been made.
	 */
	public URLFile[] getRoots() {
	    ArrayList<URLFile> rootsArray = new ArrayList<URLFile>();
		rootsArray.add(homeDir); //ONLY $HOME
		
	    return rootsArray.toArray(new SshFile[rootsArray.size()]);
	}
	
	public boolean isDrive(URLFile dir) {
		return false; //no drive
	}
	
	public boolean isFloppyDrive(URLFile dir) {
		return false; //no floppy
	}
	
	public boolean isComputerNode(URLFile dir) {
		return false;
	}
    
    /**
     * Strips the last path element of a path that ends in "/": "/home/u/docs/" becomes
     * "/home/u/docs", whose last "/" is at index 7, giving "/home/u" plus "/" = "/home/u/". For
     * "/x/" the result is "/".
     */
    public URLFile getParentDirectory(URLFile dir) throws URLException {
        // Returns null only for the root, whose toString is pathPrefix followed by "/"; mkdirs and
        // mkTempDir walk up through this method.
        if (!dir.toString().equals(pathPrefix.toString()+"/")) {
			int i = dir.getPath().substring(
			        0,dir.getPath().length()-1).lastIndexOf("/");
			return new SshFile(pathPrefix,
			                dir.getPath().substring(0,i)+"/");
        }
        else 
            return null;
	}
    
    /**
     * Keeps everything up to and including the last "/": "/home/u/a.txt" gives "/home/u/". For a
     * directory path such as "/home/u/docs/" it returns the same directory, because the last "/"
     * is the trailing one.
     */
    public URLFile getParentFile(URLFile file) throws URLException {
        int i = file.getPath().lastIndexOf("/");
        return new SshFile(pathPrefix,file.getPath().substring(0,i+1));
	}

    /**
     * The channel is closed if still connected, and the session whenever it exists. Errors are
     * printed and swallowed, so closing never throws.
     */
    public void closeConnection() {
        try {        
            if (sshLogger != null)
            	sshLogger.printLog(CLOSING_CONNECTION+host,CONNECTION_EVENT);
            
            // After this, isConnected is false, and the next operation that checks the channel
            // reconnects through initConnection with a new session.
            if (sftpChannel != null && sftpChannel.isConnected()) {
		        sftpChannel.disconnect();
	        }
            if (session != null) {
		        session.disconnect();
	        }
            
            if (sshLogger != null)
            	sshLogger.printLog(CONNECTION_CLOSED,CONNECTION_EVENT);

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	public boolean isPermitted(URLFile file) {
        return true;
	}
	
	@Override
	public URLFile getCurrentDir() {
	    return getActualPWD();
	}
	
	/**
	 * Connects loudly if needed and renames on the server. A relative newName is resolved against
	 * the channel's current directory, which earlier transfers may have changed with cd.
	 */
	public void 
	rename(URLFile oldFile,String newName) 
	    throws URLException, JSchException, IOException 
	{
	    try {
	    	if (sftpChannel == null || !sftpChannel.isConnected()) {
	    		initConnection(true);
	    	}
	    	
	        // SftpException becomes a URLException with RENAME_ERROR; connection failures
	        // propagate as they are.
	        sftpChannel.rename(getSystemDisplayName(oldFile),newName);
	    }
	    catch (SftpException se) {
	        throw new URLException(RENAME_ERROR,se.getMessage(),se);
	    }
	}
	
	/**
	 * Connects quietly if needed and removes one remote entry, wrapping SftpException as
	 * DELETE_ERROR.
	 */
	public void 
	delete(URLFile file)
	    throws IOException, URLException, JSchException 
	{
	    try {
	    	if (sftpChannel == null || !sftpChannel.isConnected()) {
	    		initConnection(false);
	    	}
	    	
	    	// SFTP rmdir removes only empty directories, so deleting a non-empty directory fails
	    	// here.
	    	if (file.isDir()) {
        		sftpChannel.rmdir(file.getPath());
	    	} else {
	    		sftpChannel.rm(file.getPath());
	    	}
	    }
	    catch (SftpException se) {
	    	se.printStackTrace();
	    	
	        throw new URLException(DELETE_ERROR,se.getMessage(),se);
	    }
	}
	
	/**
	 * Deletes in array order; the first failure propagates and leaves the later entries untouched.
	 */
	public void
	deleteAll(StatusProgressBar pb, URLFile[] file)
	    throws Exception
	{
		for (int i=0; i<file.length; i++) {
			delete(file[i]);
		}
	}

	/**
	 * Any failure counts as absent, including a failed connection and a null file. lstat does not
	 * follow symbolic links, so a dangling link still counts as existing.
	 */
	public boolean exists(URLFile file)
	{ 	   
	    try {
	    	if (sftpChannel == null || !sftpChannel.isConnected()) {
	    		initConnection(false);
	    	}
	        // Success of lstat alone decides the result.
	        SftpATTRS targetAttrs = sftpChannel.lstat(file.getPath());

	        int permissions = targetAttrs.getPermissions();
	        
	        return true;
    }
    catch (Exception se) {
        return false;
    }
	}
	   
    /**
     * Returns the shared channel after connecting with the given write flag if needed, so callers
     * share its current directory with this view.
     */
    public ChannelSftp 
    getChannel(boolean write) throws Exception {
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(write);
    	}
    	else {
    		return sftpChannel;
    	}
    	
    	return sftpChannel;
    }
    
    /**
     * Returns 0 for a missing entry, an empty listing or any error, so 0 cannot be told apart from
     * an empty file. The download size checks therefore treat failures here as within the limit.
     */
    public long getFileSize(URLFile file) {
    	try {
	    	if (sftpChannel == null || !sftpChannel.isConnected()) {
	    		initConnection(false);
	    	}
    		// exists may itself reconnect, but the channel is already open at this point.
    		if (!exists(file))
    			return 0;
    		
	        Vector<LsEntry> filesList = sftpChannel.ls(file.getPath());
	        Iterator<LsEntry> it1 = filesList.iterator();
	        
	        if (!it1.hasNext())
	        	return 0;
	        
	        //JUST THE FIRST ITEM!
	        LsEntry lsEntry = it1.next();
    		
	        // For a plain file path, ls returns that one entry, so its size is the file's size.
	        return lsEntry.getAttrs().getSize();
    	}
        catch (Exception se) {
            return 0;
        }
    }
    
    public Vector<LsEntry>
    ls(String path) throws Exception {
    	//WRAPPED!!!
    	
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(false);
    	}
    	
    	return (sftpChannel.ls(path));
    }
    
    /**
     * Uses lstat, so a symbolic link to a directory reports false, as does a missing path or any
     * error.
     */
    public boolean
    isDir(String path) {
        try {
	        SftpATTRS attrs = lstat(path);
	        
	        return (attrs.isDir());
        }
        catch (Exception ex) {
        	return false;
        }
    }
    
    public String
    realPath(String path) throws Exception {
    	//WRAPPED!
    	
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(false);
    	}
    	
    	return (sftpChannel.realpath(path));
    }
    
    public SftpATTRS
    lstat(String path) throws Exception {
    	//WRAPPED!
    	
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(false);
    	}
    	
    	return (sftpChannel.lstat(path));
    }
    
    /**
     * Refuses before recursing when the local directory is not writable; the message carries its
     * absolute path.
     */
    private void 
    startDirDownload(URLFile remoteFile, 
                     File localFile,
                     long maxFileSize)
        throws Exception
    {
	    if (localFile.canWrite()) {
	        downloadDirectory(remoteFile,
	                      	  localFile,
	                      	  maxFileSize);
	    } else {
	        throw new Exception(PERMISSION_DENIED+": "+
	        					localFile.getAbsolutePath());
	    }
	}
	
	/**
	 * Checks the parent directory for write permission, not the target file itself; downloadFile
	 * handles an existing target.
	 */
	private void 
	startFileDownload(URLFile remoteFile, 
                	  File localFileParent, 
                	  String fileName,
                	  long maxFileSize)
    	throws Exception
    {
		File localFile = new File(localFileParent,fileName);
		
		if (localFileParent.canWrite()) {
		    downloadFile(remoteFile,
		            	 localFile,
		                 maxFileSize);
		} else {
		    throw new Exception(PERMISSION_DENIED+": "+
		                	    localFile.getAbsolutePath());
		}
	}
	
	/**
	 * Uploads a local directory into remote targetFile, creating a subdirectory named after it.
	 * Only the owner bits of the target's mode are tested.
	 */
	private void 
	startDirUpload(int permissions,
		   		   File sourceFile,
		   		   URLFile targetFile,
		   		   long maxFileSize) throws Exception
    {
        // Both bits are needed: write to add the entry and execute to cd into the directory.
        if ((permissions & USR_W_PERMISSION) == USR_W_PERMISSION && 
            (permissions & USR_X_PERMISSION) == USR_X_PERMISSION)
        {
			sftpChannel.cd(targetFile.getPath());
			setCurrentDir(targetFile);
			
			SshFile newDir;
			// Avoids a double slash: with actualPWD "/srv/in/" and source "pics", either branch
			// aims at "/srv/in/pics/", and the second branch is taken when the target path has no
			// trailing separator.
			if (targetFile.getPath().endsWith("/") ||
					targetFile.getPath().endsWith("\\")) {
				newDir = new SshFile(targetFile.getScheme(), 
						targetFile.getUser(), 
						targetFile.getHost(), 
						targetFile.getPort(), 
						actualPWD.getPath() + sourceFile.getName() + "/");
			} else {
				newDir = new SshFile(targetFile.getScheme(), 
							targetFile.getUser(), 
							targetFile.getHost(), 
							targetFile.getPort(), 
							actualPWD.getPath() + "/" + sourceFile.getName() + "/");
			}
			
			// An existing directory is reused, and the files in it may be overwritten by the
			// children below.
			if (!exists(newDir)) {
				sftpChannel.mkdir(newDir.getPath());
			}
			
			sftpChannel.cd(newDir.getPath());
			// listFiles returns null when the local path is not a listable directory; the remote
			// directory is still created and left empty. Regular files go to uploadFile, and every
			// other entry goes to uploadDirectory, which calls back here.
			File[] files = sourceFile.listFiles();
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					if (files[i].isFile()) {
						uploadFile(files[i],newDir,maxFileSize);
					}
					else
						uploadDirectory(files[i],newDir,maxFileSize);
				}
			}
        } else {
            throw new Exception(
            	PERMISSION_DENIED+": "+targetFile.getPath());
        }
	}
	
	/**
	 * Puts one local file in one of two ways. With a non-empty targetFileName it goes into
	 * parentFile's directory under that name; with an empty name it goes into targetFile's
	 * directory under the source name. The channel is cd'ed there first so that put's relative
	 * name resolves in that directory.
	 */
	private void
	startFileUpload(int permissions,
		    		File sourceFile,
		    		URLFile targetFile,
		    		URLFile parentFile,
		    		String targetFileName) 
		    		throws Exception
    {
		if (sshLogger != null)	
			sshLogger.printLog(
					STARTING_UPLOAD_FILE+
					sourceFile.getAbsolutePath()+" "+
					TO_REMOTE_PATH+" "+
					targetFile.getPath(),TRANSFER_EVENT);
			
        // The permissions passed in belong to the directory that receives the file, not to the
        // file itself.
        if ((permissions & USR_W_PERMISSION) == USR_W_PERMISSION && 
            (permissions & USR_X_PERMISSION) == USR_X_PERMISSION)
        {
        	// An empty parentDir, meaning no parent was given, means the target itself is the
        	// directory to enter.
        	String parentDir = "";
        	if (parentFile!=null)
        		parentDir = parentFile.getPath();
        	
        	if (!parentDir.equals(""))
        	{
				sftpChannel.cd(parentDir);
				setCurrentDir(parentFile);
        	}
        	else {
				sftpChannel.cd(targetFile.getPath());
				setCurrentDir(targetFile);
        	}
				
			// Existence is checked before put so that an overwrite can be reported after it
			// succeeds.
			boolean targetExists = false;
			
			// parentFile's path ends in "/", so "/srv/in/" plus "a.txt" gives the full path that
			// is checked.
			if(!targetFileName.equals("")) {
				SshFile file =
					new SshFile("sftp",parentFile.getUser(),
                            parentFile.getHost(),
                            parentFile.getPort(),
                            parentFile.getPath()+targetFileName);
				targetExists = exists(file);
				
				// The last point at which abort stops an upload; once put starts it runs to the
				// end.
				if (aborted) 
					throw new Exception(
						TRANSFER_UPLOAD_INTERRUPTED+
						sourceFile.getAbsolutePath());

				try {
					sftpChannel.put(sourceFile.getAbsolutePath(),
						    	targetFileName);
				}
				catch (Throwable t) {
					t.printStackTrace();
					
					throw new Exception(
						TRANSFER_UPLOAD_INTERRUPTED+
						sourceFile.getAbsolutePath(),t);
				}
				
				// This branch calls the logger without a null check, so an overwrite requires a
				// logger to be set.
				if (targetExists)
					sshLogger.printLog(
						file.getPath()+" "+
						HAS_BEEN_OVERWRITTEN,WARNING_EVENT);
			}
			else {
				// Same steps as above, with the remote name taken from the local file's name.
				SshFile file =
					new SshFile("sftp",targetFile.getUser(),
                            targetFile.getHost(),
                            targetFile.getPort(),
                            targetFile.getPath()+
                             sourceFile.getName());
				targetExists = exists(file);
				
				if (aborted) 
					throw new Exception(
						TRANSFER_UPLOAD_INTERRUPTED+
						sourceFile.getAbsolutePath());
					
				try {
					sftpChannel.put(sourceFile.getAbsolutePath(),
						        sourceFile.getName());	
				}
				catch (Throwable t) {
					t.printStackTrace();
					
					throw new Exception(
						TRANSFER_UPLOAD_INTERRUPTED+
						sourceFile.getAbsolutePath(),t);
				}
							
				if (targetExists)
					sshLogger.printLog(
						file.getPath()+" "+
						HAS_BEEN_OVERWRITTEN,
						WARNING_EVENT);
			}
			
			if (sshLogger != null)
				sshLogger.printLog(UPLOAD_COMPLETED,TRANSFER_EVENT);
	    
            } else {
                throw new Exception(PERMISSION_DENIED+": "+
                  			        targetFile.getPath());
            }
    }

    /**
     * Connects loudly if needed, then copies according to direction and to the isLocalFile and
     * isRemoteFile flags, which say whether each end is a single file. Missing destination
     * directories are created on either side, and a directory-to-file mismatch is thrown as an
     * SftpException.
     */
    public void 
    transferFile(int direction, 
		         File localFile, 
		         URLFile remoteFile, 
		         long maxFileSize) 
		         throws Exception
    {
        if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(true);
    	}
    	
		// Download branch: remoteFile.isDir decides between copying a tree and copying one file.
		if (direction == SFTP_GET) //downward
		{
		    if (remoteFile.isDir()) {
		        // A remote directory cannot be written into a single local file.
		        if (isLocalFile) {
		            SftpException sftpEx = 
		                new SftpException(
		                		  EXIT_SFTP_TRANSFER_FAILED, 
		                          ERROR_REM_DIR_TO_FILE+
		                            remoteFile.getPath()+" "+
		                            INTO_LOCAL_FILE+
		                            localFile.getAbsolutePath());
		            throw sftpEx;
		        } else {
	               // When mkdirs cannot create the local directory, the second exists test fails
	               // and the call returns without copying or raising an error.
	               if (localFile.exists()) {
	                   startDirDownload(remoteFile,localFile,maxFileSize);
	               } else {
	                   File dir = new File(localFile.getAbsolutePath());
	                   dir.mkdirs();
	                   
	                   if (localFile.exists())
	                       startDirDownload(remoteFile,localFile,maxFileSize);
	               }
		        }
		    } else if (!remoteFile.isDir()) {
		        // The local side is a directory. If /tmp/out exists, it is passed as parent "/tmp"
		        // and name "out", and downloadFile, seeing a directory, writes "/tmp/out/a.txt".
		        // If it does not exist, it is created and the remote name is used directly.
		        if (!isLocalFile) {
                   if (localFile.exists()) {
                       startFileDownload(remoteFile, 
                                         localFile.getParentFile(),
                                         localFile.getName(),
                                         maxFileSize);
                   } else {
                       File dir = new File(localFile.getAbsolutePath());
                       dir.mkdirs();
                       
                       if (localFile.exists())
                       startFileDownload(remoteFile, 
                                         dir,
                                         remoteFile.getName(),
                                         maxFileSize);
                   }
		        } else { //it is a file
		            // The local side is a file path: only its parent must exist or be created, and
		            // the local name is kept.
		            if (localFile.getParentFile().exists())
		                startFileDownload(remoteFile, 
                                          localFile.getParentFile(),
                                          localFile.getName(),
                                          maxFileSize);
		            else {
		                File dir = new File(localFile.getParent());
                        dir.mkdirs();
                       
                        if (dir.exists())
                            startFileDownload(remoteFile, 
                                              dir,
                                              localFile.getName(),
                                              maxFileSize);
		            }
		        }
		    }
		} else if (direction == SFTP_PUT) //upward
		{
		    // Upload branch: a null or empty remote target falls back to the login directory.
		    if (remoteFile == null ||
		       remoteFile.getPath() == null ||
		       remoteFile.getPath().equals("")) 
		    	remoteFile = homeDir;
		    
		    // The remote side is a directory, so it is created with its missing parents; if it
		    // still does not exist afterwards, that is reported as a permission problem.
		    if (!isRemoteFile) //directory
		    {
                // The copy through "sftp" keeps user, host, port and path.
                if (!exists(remoteFile))
                {
                    SshFile dir = 
                        new SshFile("sftp",remoteFile.getUser(),
                                    remoteFile.getHost(),
                                    remoteFile.getPort(),
                                    remoteFile.getPath());
                    
	                mkdirs(dir);
	                
	                if (!exists(dir))
	            	    throw new Exception(
		                    PERMISSION_DENIED+": "+
		                       	remoteFile.getPath());
                }
	           
		        if (isLocalFile)
		            uploadFile(localFile,remoteFile,maxFileSize);
		        else
		            uploadDirectory(localFile,remoteFile,maxFileSize);    
		    } else if (isRemoteFile) {
		        // The remote side is a file, so only its parent directory has to exist before the
		        // upload.
		        if (!exists(remoteFile)) { //file
	                URLFile parentFile = getParentDirectory(remoteFile);
		            mkdirs(parentFile);
		            
	                if (!exists(parentFile))
	            	    throw new Exception(
		                    PERMISSION_DENIED+": "+
		                       remoteFile.getPath());
		        }
		        
		        // A local directory cannot be uploaded into a single remote file.
		        if (!isLocalFile) {
		            SftpException sftpEx = 
		                new SftpException(
		                		EXIT_SFTP_TRANSFER_FAILED, 
                                ERROR_LOC_DIR_TO_FILE+
                                localFile.getPath()+" "+
                                INTO_REMOTE_FILE+
                                remoteFile.getPath());
		            throw sftpEx;
		        } else {
		            uploadFile(localFile,remoteFile,maxFileSize);
		        }
		    }
		}
	} 
    
    /***
     * Makes remote directories, creating the missing parents first.
     * @throws Exception
     */
    private void
    mkdirs(URLFile file) throws Exception {
    	// Recurses toward the root until it finds a directory that exists, then creates the
    	// missing levels on the way back down: with "/a/" present, "/a/b/c/" creates "/a/b/" and
    	// then "/a/b/c/". A failed mkdir is rethrown with the path added to the message.
    	if (!exists(file)) {
    		URLFile parentFile = getParentDirectory(file);
    		
	    	mkdirs(parentFile);
	    	
		    try {
			    sftpChannel.mkdir(file.getPath());
			}
			catch (SftpException se) {
			    throw new Exception(se.getMessage()+": "+file.getPath(),se);
			}
    	}
    }
    
    /***
     * Uniquely makes remote directories according to the prefix passed as
     * argument. The returned URL is the real directory created.
     */
    public SshFile
    mkTempDir(SshFile dirPrefix) throws Exception {
    	// When the prefix directory does not exist yet, it is created and returned as is.
    	if (!exists(dirPrefix)) {
    		mkdirs(dirPrefix);
    		
    		return (dirPrefix);
    	}
    	
    	// Candidates are siblings of the prefix, in the same parent directory, named prefix plus
    	// "-" and a counter.
    	URLFile parentFile = getParentDirectory(dirPrefix);
    	String prefix = dirPrefix.getName();
    	
    	if (!exists(parentFile))
    		mkdirs(parentFile);
    	
    	SshFile tmpDir = dirPrefix;
    	
    	// With prefix name "job", where "job" and "job-1" both exist, the loop tries "job-1/" and
    	// then "job-2/", and the first free name is created below.
    	int i = 1;
    	while (exists(tmpDir)) {
    		tmpDir = new SshFile(parentFile,prefix+"-"+i+"/");
    		// Each probe waits half a second, so n taken names add about n/2 seconds.
    		Thread.sleep(500);
    		
    		i++;
    	}
    	
    	try {
	        sftpChannel.mkdir(tmpDir.getPath());
	        
	        return (tmpDir);
	    }
	    catch (SftpException se) {
	        throw new Exception(se.getMessage()+": "+tmpDir.getPath(),se);
	    }
    }
    
    /**
     * Copies a remote tree into a new local directory under targetFile. The logger is called
     * without a null check, so a logger must be set first.
     */
    private void 
    downloadDirectory(URLFile sourceFile,
                      File targetFile,
                      long maxFileSize) throws Exception
    {
        sshLogger.printLog(STARTING_DOWNLOAD_DIRECTORY+
						   sourceFile.getPath()+" "+
						   TO_LOCAL_DIR+
                		   targetFile.getAbsolutePath(),
                		   TRANSFER_EVENT);
            
        // Sets the view's current directory to the parent of the tree being copied.
        URLFile parent = getParentDirectory(sourceFile);
        setCurrentDir(parent);
        
        // The local directory takes the name that getSystemDisplayName gives; mkdirs leaves an
        // existing directory in place.
        String sourceName = getSystemDisplayName(sourceFile);
        File dir = new File(targetFile,sourceName);
        dir.mkdirs();
        
        // Hiding is off, so dot-files are copied too; a null result means an empty directory and
        // nothing more to do.
        URLFile[] files = getFiles(sourceFile, false);
        
        if (files != null) {
            for (int i=0; i<files.length; i++) {
                if (files[i].isDir()) {
                    downloadDirectory(files[i],dir,maxFileSize);
                } else {
                    downloadFile(files[i],dir,maxFileSize);
                }
            }
        }
    }
    
    /**
     * Copies one remote file to a local path or into a local directory. A maxFileSize of 0 or less
     * means no limit. The logger is used without a null check.
     */
    private void 
	downloadFile(URLFile sourceFile, 
                 File targetFile, 
                 long maxFileSize)
        throws Exception
    {
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(true);
    	}
    	
        // getFileSize returns 0 on errors, so an unreadable size never trips the limit.
        if (maxFileSize > 0 &&
        		getFileSize(sourceFile) > maxFileSize) {
            String message = 
                sourceFile.getName()+" "+
                FILE_SIZE_DOWNLOAD_EXCEEDS;
            throw new Exception(message);
        } else {
            sshLogger.printLog(STARTING_DOWNLOAD_FILE+" "+
                    		   sourceFile.getPath()+" "+
                    		   TO_LOCAL_PATH+" "+
                    		   targetFile.getAbsolutePath(),
                    		   TRANSFER_EVENT);
            
            // For a file, getParentFile gives its directory; the channel cd's there so that the
            // relative name passed to get resolves in that directory.
            URLFile parent = getParentFile(sourceFile);
            String parentName = parent.getPath();
            setCurrentDir(parent);
            
            sftpChannel.cd(parentName);
            boolean targetExists = false;
            
            // An existing target must be writable. A directory target gets the source name
            // appended, and a file there is reported after the copy; an existing plain file is
            // reported before the copy.
            if (targetFile.exists()) {
                if (!targetFile.canWrite())
                {
                    throw new Exception(PERMISSION_DENIED+": "+
                            			targetFile.getAbsolutePath());
                }

            	// For target "/tmp/out" with source "a.txt", the file is written to
            	// "/tmp/out/a.txt".
            	if (targetFile.isDirectory())
                {
                    File target =
                        new File(targetFile.getPath(),sourceFile.getName());
                    targetFile = target;    
                    
                    if (target.exists() &&
                    		target.canRead()) {
                    	targetExists = true;
                    }
                }
            	else if (!targetFile.isDirectory()) {
            		// The warning is logged before get runs, so it also appears when the copy then
            		// fails.
            		sshLogger.printLog(targetFile.getAbsolutePath()+" "+
                			   		   HAS_BEEN_OVERWRITTEN, 
                			   		   WARNING_EVENT);
            	}
            }
            
            // The last point at which abort stops a download.
            if (aborted) { 
    			throw new Exception(
    					TRANSFER_DOWNLOAD_INTERRUPTED+sourceFile.getPath());
			}
           
            // Any Throwable, including errors, is turned into an Exception with the source path,
            // and the original is kept as the cause.
            try {
            sftpChannel.get(getSystemDisplayName(sourceFile),
            				targetFile.getAbsolutePath());
            }
            catch (Throwable t) {
            	t.printStackTrace();
            	throw new Exception(
            			TRANSFER_DOWNLOAD_INTERRUPTED+sourceFile.getPath(),t);
            }
            
            
            if (sshLogger != null) {
	            if (targetExists) {
	            	sshLogger.printLog(targetFile.getAbsolutePath()+" "+
	            			   		   HAS_BEEN_OVERWRITTEN, 
	            			   		   WARNING_EVENT);
	            }
	            
	            sshLogger.printLog(DOWNLOAD_COMPLETED,TRANSFER_EVENT);
            }
        }
    }
    
    /**
     * Follows the same steps as downloadFile but ends by printing a link through printLink, built
     * from a File made from sourceFile's URI together with linkLabel, instead of the completion
     * line. This needs a URI that java.io.File accepts.
     */
    public void 
	downloadFileWithLink(String linkPath,
						 URLFile sourceFile, 
					 	 File targetFile, 
					 	 long maxFileSize,
					 	 String linkLabel) 
        throws Exception
    {
    	if (sftpChannel == null || !sftpChannel.isConnected()) {
    		initConnection(true);
    	}
    	
        if (maxFileSize > 0 &&
        		getFileSize(sourceFile) > maxFileSize) {
            String message = 
                sourceFile.getName()+" "+
                FILE_SIZE_DOWNLOAD_EXCEEDS;
            throw new Exception(message);
        } else {
            sshLogger.printLog(STARTING_DOWNLOAD_FILE+
                    		   sourceFile.getPath()+" "+
                    		   TO_LOCAL_PATH+" "+
                    		   targetFile.getAbsolutePath(),
                    		   TRANSFER_EVENT);
            
            URLFile parent = getParentFile(sourceFile);
            String parentName = parent.getPath();
            setCurrentDir(parent);
            
            sftpChannel.cd(parentName);
            boolean targetExists = false;
            
            if (targetFile.exists()) {
                if (!targetFile.canWrite())
                {
                    throw new Exception(PERMISSION_DENIED+": "+
                            targetFile.getAbsolutePath());
                }

            	if (targetFile.isDirectory())
                {
                    File target =
                        new File(targetFile.getPath(),sourceFile.getName());
                    targetFile = target;    
                    
                    if (target.exists() &&
                    		target.canRead()) {
                    	targetExists = true;
                    }
                }
            	else if (!targetFile.isDirectory()) {
            		sshLogger.printLog(targetFile.getAbsolutePath()+" "+
                			   		   HAS_BEEN_OVERWRITTEN, 
                			   		   WARNING_EVENT);
            	}
            }
            
            if (aborted) 
    			throw new Exception(
    					TRANSFER_DOWNLOAD_INTERRUPTED+sourceFile.getPath());
           
            try {
            sftpChannel.get(getSystemDisplayName(sourceFile),
            				targetFile.getAbsolutePath());
            }
            catch (Throwable t) {
            	t.printStackTrace();
            	throw new Exception(
            			TRANSFER_DOWNLOAD_INTERRUPTED+sourceFile.getPath(),t);
            }
            
            if (sshLogger != null) {
	            if (targetExists) {
	            	sshLogger.printLog(targetFile.getAbsolutePath()+" "+
	            			   		   HAS_BEEN_OVERWRITTEN, 
	            			   		   WARNING_EVENT);
	            }
	            
	            sshLogger.printLink(DOWNLOAD_COMPLETED_OF,
	            					new File(sourceFile.getURI()),
	            					linkLabel);
            }
        }
    }
    
    /**
     * Uploads a local directory into remote targetFile after reading that directory's permissions.
     * A target that is a regular file is logged as an error and skipped without throwing.
     */
    private void 
    uploadDirectory(File sourceFile, 
                    URLFile targetFile, 
                    long maxFileSize) 
                	throws Exception
    {
    	if (sshLogger!=null)
    		sshLogger.printLog(STARTING_UPLOAD_DIRECTORY+
    						   sourceFile.getPath()+" "+
    						   TO_REMOTE_PATH+" "+
    						   targetFile.getPath(),TRANSFER_EVENT);
    	
    	//MAX PERMISSION FOR MKDIR!!!
    	int permissions =  USR_W_PERMISSION|USR_X_PERMISSION;
    	// When lstat fails, for example on a missing target, the default 192 (128|64) passes the
    	// permission test, so startDirUpload is still attempted.
    	try {
	    	SftpATTRS targetAttrs =  sftpChannel.lstat(targetFile.getPath());	    	
	        
	    	if (targetAttrs != null) {
		    	if (!targetAttrs.isDir()) {
		    		sshLogger.printLog(
		    				ERROR_LOC_DIR_TO_FILE,
		    				ERROR_EVENT);
		    		
		    		return;
		    	}
	    	
		    	// An existing directory's own mode replaces the default, so 0555 (365, with
		    	// 365&128 = 0) makes startDirUpload refuse.
		    	permissions = targetAttrs.getPermissions();
	    	}
        } catch (Throwable e) {e.printStackTrace();}
        //A FAILING LSTAT KEEPS THE DEFAULT PERMISSIONS
    	    	
    	startDirUpload(permissions,
                	   sourceFile, 
                	   targetFile, 
                	   maxFileSize);
    }
    
    /**
     * Upload a local file to an absolute URLFile.
     * If the remote file is defined as directory, then 
     * upload another file by appending localFile.getName()
     * @throws Exception
     */
    private void 
    uploadFile(File sourceFile, URLFile targetFile, long maxFileSize)
    	throws Exception
    {
        //TEST THE FILE SIZE
        if (maxFileSize > 0 &&
        		sourceFile.length() > maxFileSize)
        {
            String message = sourceFile.getName()+
                             " "+FILE_SIZE_UPLOAD_EXCEEDS;
            throw new Exception(message);
        }
                
        // A file target is split into its parent directory, whose mode is checked, and its name,
        // which is used for the upload. A directory target has its own mode checked, and the file
        // keeps its local name.
        if (!targetFile.isDir()) {
	        URLFile parentFile = getParentDirectory(targetFile);
	        String targetFileName = targetFile.getName();
	        
	        // Unlike uploadDirectory, a failing lstat here propagates, so the parent directory
	        // must already exist; transferFile creates it first.
	        SftpATTRS targetAttrs =  sftpChannel.lstat(parentFile.getPath());	    	
	        int permissions = targetAttrs.getPermissions();
    	    
            startFileUpload(permissions,
                    		sourceFile,
                    		targetFile,
                    		parentFile,
                    		targetFileName);
        } else {
        	//THE SAME AS ABOVE MINUS PATH COMPLETION!!!
        	
        	if (!targetFile.isDir()) {
        		sshLogger.printLog(
        				TRANSFER_UPLOAD_INTERRUPTED+sourceFile.getAbsolutePath(),
        				ERROR_EVENT);		
        		
        		URLException ex = new URLException(
				        		  URLSystemView.UPLOAD_ERROR,
				                  URLSystemView.UPLOAD_ERROR_MESSAGE);      
				
				sshLogger.printError(ex.getMessage(),ex);
				ex.printStackTrace();
				throw ex;
        	}
        	
        	SftpATTRS targetAttrs =  sftpChannel.lstat(targetFile.getPath());	    	
        	int permissions = targetAttrs.getPermissions();
        	
        	startFileUpload(permissions,
                    		sourceFile,
                    		targetFile,
                    		null,
                    		"");
        }
    }  
    
    /***
     * Check if the sftp channel is still open.
     */
    public boolean 
    isConnected() {
    	return (sftpChannel != null && sftpChannel.isConnected());
    }
        
    /**
     * Must be called before transferFile: true means the local path is a single file.
     */
    public void setIsLocalFile(boolean isFile) {
        isLocalFile = isFile;
    }
    
    public void setIsRemoteFile(boolean isFile) {
        isRemoteFile = isFile;
    }
    
    /**
     * Most call sites check for null, but downloads and overwrite warnings call the logger
     * directly, so those paths need one to be set.
     */
    public void setHtmlLogger(SshLogger logger) {
        sshLogger = logger;
    }
}
