/*
 * Represents a remote FTP entry as a URLFile that may carry the FTPFile record from a directory
 * listing. When that record is present, the directory flag, size and timestamp come from it.
 * Otherwise isDir falls back to the URI's trailing slash, and size and time report 0.
 * renameURLFile only rebuilds the URI locally.
 */
package it.velrotix.integration.ftp.util;

import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTPFile;

public class FTPRemoteFile extends URLFile {

	FTPFile fileDetails;

	public FTPRemoteFile(String scheme, String user, String host, int port, String path) throws URLException {
		super(scheme, user, host, port, path);
	}

	public FTPRemoteFile(URI uri) throws URLException {
		super(uri);
	}

	public FTPRemoteFile(String uriString) throws URLException {
		super(uriString);
	}

	public FTPRemoteFile(URLFile ftpdir, String file) throws URLException {
		super(ftpdir, file);
	}

	public FTPRemoteFile(URLFile ftpdir, String file, FTPFile fileDetails) throws URLException {
		super(ftpdir, file);
		this.fileDetails = fileDetails;
	}

	@Override
	public boolean isDir() {
		if (fileDetails != null) {
			return fileDetails.isDirectory();
        }
		// Without listing details, a URI ending in "/" is taken as a directory.
		return uri.toString().endsWith("/");
	}

    public boolean isPermitted() {
        return true;
    }

	public boolean isHidden() {
		String name = getName();
		boolean result = name.startsWith(".");
		// Dot-prefixed names count as hidden unless they end with a dot, which excludes "." and
		// "..".
		result = result && !name.endsWith(".") && !name.endsWith("..");
		return result;
	}

	public Long getFileLength() {
		return fileDetails != null ? new Long(fileDetails.getSize()) : new Long(0);
	}

	public Long lastModified() {
    	return fileDetails != null && fileDetails.getTimestamp() != null ? new Long(fileDetails.getTimestamp().getTimeInMillis()) : new Long(0);
	}

	public void renameURLFile(String newName) throws URLException {
		// Dropping the last character ignores a directory's trailing slash. "/a/b/" searches
		// "/a/b", finds index 2, and builds "/a/" plus newName.
		int index = getPath().substring(0,getPath().length()-1).lastIndexOf("/");
		try {
			String newPath = getPath().substring(0,index) + "/" + newName;
			// isDir still reads the old state here, so a renamed directory keeps its trailing
			// slash.
			if (isDir()) {
				newPath = newPath + "/";
			}
			uri = new URI(getScheme(), getUser(), getHost(), getPort(), newPath, null, null);
		} catch (URISyntaxException ue) {
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR,URLSystemView.URI_SYNTAX_ERROR_MESSAGE+": "+ newName);
		}
	}

}
