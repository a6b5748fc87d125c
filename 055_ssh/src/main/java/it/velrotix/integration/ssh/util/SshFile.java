/*
 * Represents a remote SFTP path as a URLFile, optionally carrying the JSch attributes or listing
 * entry it was built from. Constructors given an LsEntry copy its attributes, and the size,
 * modification time and directory checks read those attributes. Without attributes, length and
 * time fall back to 0 and directory status is judged from a trailing slash in the URI. Renaming
 * rewrites the stored URI in place, keeping scheme, user, host and port.
 */
package it.velrotix.integration.ssh.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.net.URI;
import java.net.URISyntaxException;

public class SshFile extends URLFile {

	/**
	 * Null when the object is built from a bare URI, a path or a parent directory; each attribute
	 * query below checks for that.
	 */
	private SftpATTRS attributes;
	private ChannelSftp.LsEntry lsEntry;

	public SshFile(String scheme, String user, String host, int port,
			String path) throws URLException {
		super(scheme, user, host, port, path);
	}

	public SshFile(URI uri) throws URLException {
		super(uri);
	}

	public SshFile(String uriString) throws URLException {
		super(uriString);
	}

	public SshFile(URI sftpuri, SftpATTRS attributes) {
		super(sftpuri);
		this.attributes = attributes;
	}

	public SshFile(String scheme, String user, String host, int port,
			String path, SftpATTRS attributes) throws URLException {
		super(scheme, user, host, port, path);
		this.attributes = attributes;
	}

	public SshFile(String scheme, String user, String host, int port,
			String path, ChannelSftp.LsEntry lsEntry) throws URLException {
		super(scheme, user, host, port, path);
		this.lsEntry = lsEntry;
		// The attributes are read from the entry at once, so lsEntry must not be null here.
		this.attributes = lsEntry.getAttrs();
	}

	public SshFile(URI sftpuri, ChannelSftp.LsEntry lsEntry) {
		super(sftpuri);
		this.lsEntry = lsEntry;
		this.attributes = lsEntry.getAttrs();
	}

	public SshFile(URLFile sftpdir, String file) throws URLException {
		super(sftpdir, file);
	}

	public SshFile(URLFile sftpdir, String file, ChannelSftp.LsEntry lsEntry)
			throws URLException {
		super(sftpdir, file);
		this.lsEntry = lsEntry;
		this.attributes = lsEntry.getAttrs();
	}

	public SftpATTRS getAttributes() {
		return attributes;
	}

	public ChannelSftp.LsEntry getLsEntry() {
		return lsEntry;
	}

	@Override
	public boolean isDir() {
		if (attributes == null) {
			// without attributes, a trailing slash marks a directory
			return uri.toString().endsWith("/");
		}
		return attributes.isDir();
	}

	/**
	 * Always grants permission; no attribute is consulted.
	 */
	public boolean isPermitted() {
		return true;
	}

	public boolean isHidden() {
		String name = getName();
		boolean result = name.startsWith(".");
		// Dot-prefixed names count as hidden except the . and .. entries; for example .bashrc is
		// hidden and .. is not.
		result = (result && !name.equals(".") && !name.equals(".."));
		System.err.println("isHidden: " + uri);
		return result;
	}

	public Long getFileLength() {
		if (attributes != null) {
			return new Long(attributes.getSize());
		}
		return new Long(0);
	}

	public Long lastModified() {
		if (attributes != null) {
			// getMTime multiplied by the long 1000L is computed in long arithmetic, so 1700000000
			// becomes 1700000000000 without int overflow.
			return new Long(attributes.getMTime() * 1000L); // mtimestamp is in
															// seconds
		}
		return new Long(0);
	}

	/**
	 * Renames a URLFile (Sets a new name to the URLFile)
	 */
	public void renameURLFile(String newname) throws URLException {
		// The last character is dropped before searching so that a directory's trailing slash is
		// skipped. For /a/b/ the search runs on /a/b and finds index 2, giving the parent /a and
		// the new path /a/newname.
		int i = getPath().substring(0, getPath().length() - 1).lastIndexOf("/");
		try {
			String ftppath = (getPath().substring(0, i) + "/" + newname);
			// Directories keep their trailing slash so isDir still recognizes them when no
			// attributes are present.
			if (isDir()) {
				ftppath = ftppath + "/";
			}
			// Query and fragment are null; this multi-argument URI constructor quotes characters
			// that are illegal in a path.
			uri = new URI(getScheme(), getUser(), getHost(), getPort(), ftppath // path
					, null, null);
		} catch (URISyntaxException ue) {
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR,
					URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + newname);
		}
	}

}
