/*
 * Represents a remote file or directory addressed by an SFTP URI, optionally carrying the
 * SftpATTRS and the LsEntry that a directory listing returned for it. Constructors that receive an
 * LsEntry take the attributes from it, so that entry must not be null; constructors without these
 * arguments leave the fields null. Size, modification time and the directory check read the
 * attributes when present and fall back to zero or the URI shape otherwise. Renaming only rewrites
 * the held URI.
 */
package it.velrotix.integration.sftp.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 
 * SFTP File extension of URLFile
 */
public class SFTPFile extends URLFile {
	/**
	 * Null when the file was built from a bare URI or path; every attribute-based getter checks
	 * for this.
	 */
	private SftpATTRS attributes;

	/**
	 * Set only by the LsEntry constructors; getLsEntry returns null otherwise.
	 */
	private ChannelSftp.LsEntry lsEntry;

	public SFTPFile(String scheme, String user, String host, int port, String path) throws URLException {
		super(scheme, user, host, port, path);
	}

	public SFTPFile(URI uri) throws URLException {
		super(uri);
	}

	public SFTPFile(String uriString) throws URLException {
		super(uriString);
	}

	/**
	 * @param sftpuri The URI of the file.
	 * @param attributes Attributes of the file.
	 */
	public SFTPFile(URI sftpuri, SftpATTRS attributes) {
		super(sftpuri);
		this.attributes = attributes;
	}

	public SFTPFile(String scheme, String user, String host, int port, String path, SftpATTRS attributes) throws URLException {
		super(scheme, user, host, port, path);
		this.attributes = attributes;
	}
	
	public SFTPFile(String scheme, String user, String host, int port, String path, ChannelSftp.LsEntry lsEntry) throws URLException {
		super(scheme, user, host, port, path);
		this.lsEntry = lsEntry;
		this.attributes = lsEntry.getAttrs();
	}

	/**
	 * @param sftpuri The URI of the file.
	 * @param lsEntry LsEntry.
	 */
	public SFTPFile(URI sftpuri, ChannelSftp.LsEntry lsEntry) {
		super(sftpuri);
		this.lsEntry = lsEntry;
		this.attributes = lsEntry.getAttrs();
	}
	
	
	public SFTPFile(URLFile sftpdir, String file) throws URLException {
		super(sftpdir, file);
	}

	public SFTPFile(URLFile sftpdir, String file, ChannelSftp.LsEntry lsEntry) throws URLException {
		super(sftpdir, file);
		this.lsEntry = lsEntry;
		this.attributes = lsEntry.getAttrs();
	}
	
	/**
	 * @return File Attributes
	 */
	public SftpATTRS getAttributes() {
		return attributes;
	}


	/**
	 * @return LsEntry
	 */
	public ChannelSftp.LsEntry getLsEntry() {
		return lsEntry;
	}

	@Override
	public boolean isDir() {
		if (attributes == null) {
			return uri.toString().endsWith("/");
		} else
			return attributes.isDir();
	}

	public boolean isPermitted() {
		return true;
	}

	public boolean isHidden() {
		String name = getName();
		// Dot files count as hidden, while the special names . and .. do not; the URI is also
		// written to standard error on every call.
		boolean result = name.startsWith(".");
		result = result && !name.equals(".") && !name.equals("..");
		System.err.println("isHidden: " + uri);
		return result;
	}

	public Long getFileLength() {
		if (attributes != null)
			return new Long(attributes.getSize());
		return new Long(0);
	}

	/**
	 * Returns the timestamp of this file (in milliseconds)
	 */
	public Long lastModified() {
		// The SFTP modification time is in seconds and the long literal makes the product a long,
		// so 90 seconds becomes 90000 milliseconds; missing attributes give 0.
		if (attributes != null)
			return new Long(attributes.getMTime() * 1000l);
		return new Long(0);
	}
	
	public void renameURLFile(String newName) throws URLException {
		// Dropping the last character ignores a directory's trailing slash before the parent's
		// slash is found: for /home/u/docs/ or /home/u/a.txt, i is 7 and the parent is /home/u.
		// The path must hold a slash before its last character.
		int i = getPath().substring(0, getPath().length() - 1).lastIndexOf("/");
		try {
			String newPath = getPath().substring(0, i) + "/" + newName;
			// Directories keep their trailing slash so isDir still answers correctly when no
			// attributes are present.
			if (isDir())
				newPath +="/";
			// Only the URI changes; the remote file and the stored attributes are not touched.
			uri = new URI(getScheme(), getUser(), getHost(), getPort(), newPath, null, null);
		} catch (URISyntaxException ue) {
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR, URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + newName);
		}
	}
}
