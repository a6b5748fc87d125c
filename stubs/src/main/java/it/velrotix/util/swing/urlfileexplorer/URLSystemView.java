package it.velrotix.util.swing.urlfileexplorer;

/**
 * Host stand-in: URLSystemView of the workflow platform, the files of a remote file system (its protocol is the
 * subclass's) as an explorer shows them. Subclasses keep the URI prefix of the server, its home directory and the
 * current directory here, and throw URLExceptions titled by the constants below.
 */
public abstract class URLSystemView
{
	/** The name of a new folder. */
	public static final String NEWFOLDERSTRING = "NewFolder";

	public static final String NEWFOLDER_ERROR = "Cannot create the folder";
	public static final String CHANGE_DIR_ERROR = "Cannot read the folder";
	public static final String RENAME_ERROR = "Cannot rename";
	public static final String DELETE_ERROR = "Cannot delete";
	public static final String UPLOAD_ERROR = "Cannot upload";
	public static final String UPLOAD_ERROR_MESSAGE = "The upload failed";
	public static final String URI_SYNTAX_ERROR = "Bad address";
	public static final String URI_SYNTAX_ERROR_MESSAGE = "Not a valid address";

	/** The server's URI without a path, e.g. sftp://user@host:22. */
	protected URLFile pathPrefix;
	protected URLFile homeDir;
	protected URLFile actualPWD;
	protected String host;
	/** Whether known file extensions are hidden, as the look and feel's file chooser says. */
	protected boolean useSystemExtensionsHiding;

	/** @return the root directories (null entries while the view has not connected) */
	public abstract URLFile[] getRoots();

	/** @return the files in the directory, hidden ones left out when useFileHiding; null or empty when none */
	public abstract URLFile[] getFiles(URLFile dir, boolean useFileHiding) throws Exception;

	/** @return the directory holding the directory, null at the top */
	public abstract URLFile getParentDirectory(URLFile dir) throws URLException;

	/** @return the file of that path, taken from the current directory */
	public abstract URLFile createFileObject(String path) throws URLException;

	public abstract void closeConnection();

	/** Stops the transfer under way; a view that transfers nothing has nothing to stop. */
	public void abort() throws java.io.IOException
	{
	}

	/** @return whether the file is a file of this view's file system: all are */
	public boolean isFileSystem(URLFile f)
	{
		return true;
	}

	/** @return whether the directory is a drive: a remote file system has none */
	public boolean isDrive(URLFile dir)
	{
		return false;
	}

	public boolean isFloppyDrive(URLFile dir)
	{
		return false;
	}

	public boolean isComputerNode(URLFile dir)
	{
		return false;
	}

	/** @return the directory holding the file */
	public URLFile getParentFile(URLFile file) throws URLException
	{
		return getParentDirectory(file);
	}

	/** @return whether the user may open the file: a view that checks nothing permits all */
	public boolean isPermitted(URLFile file)
	{
		return true;
	}

	/** Renames the file; a view that renames nothing refuses. */
	public void rename(URLFile oldFile, String newName) throws Exception
	{
		throw new URLException(RENAME_ERROR, oldFile.getPath());
	}

	/** Deletes the file; a view that deletes nothing refuses. */
	public void delete(URLFile file) throws Exception
	{
		throw new URLException(DELETE_ERROR, file.getPath());
	}

	/** Deletes the files one by one, stopping at the first that fails. */
	public void deleteAll(it.velrotix.util.swing.StatusProgressBar pb, URLFile[] files) throws Exception
	{
		for (URLFile file : files)
		{
			delete(file);
		}
	}

	/** @return whether the file exists: a view that looks at no server finds none */
	public boolean exists(URLFile file)
	{
		return false;
	}

	/** @return the size of the file in bytes, 0 where not known */
	public long getFileSize(URLFile file)
	{
		return 0;
	}

	/** @return a new view of the same server, not yet connected (this view, where a subclass makes none) */
	public URLSystemView getFileSystemView() throws URLException
	{
		return this;
	}

	/** @return the new folder NEWFOLDERSTRING made in the directory; a view that makes no folders refuses */
	public URLFile createNewFolder(URLFile containingDir) throws URLException
	{
		throw new URLException(NEWFOLDER_ERROR, containingDir.getPath());
	}

	/** @return the directory the explorer shows */
	public URLFile getCurrentDir()
	{
		return actualPWD;
	}

	/** @return the name the explorer shows for the file: the last name of its path */
	public String getSystemDisplayName(URLFile file)
	{
		return file.getName();
	}

	public URLFile getActualPWD()
	{
		return actualPWD;
	}

	/** Makes the directory the current one. */
	public void setCurrentDir(URLFile dir)
	{
		actualPWD = dir;
	}
}
