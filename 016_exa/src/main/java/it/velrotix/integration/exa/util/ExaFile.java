/*
 * Represents a remote SFTP path as a URLFile. When a directory listing entry is supplied, the
 * directory flag, size and modification time come from its SftpATTRS. Without that entry, the type
 * is inferred from a trailing slash in the URI, and size and time read as zero. Renaming rebuilds
 * only the local URI; the class itself issues no SFTP call.
 */
package it.velrotix.integration.exa.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import it.velrotix.util.swing.urlfileexplorer.URLException;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLSystemView;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A remote SFTP file, optionally carrying the attributes of its directory listing entry.
 */
public class ExaFile extends URLFile {
    /**
     * Both stay null when built by the first two constructors, which is what triggers the
     * fallbacks in isDir, getFileLength and lastModified.
     */
    private SftpATTRS attributes;
    private ChannelSftp.LsEntry lsEntry;

    public ExaFile(String scheme, String user, String host, int port, String path) throws URLException {
        super(scheme, user, host, port, path);
    }

    public ExaFile(URLFile sftpdir, String file) throws URLException {
        super(sftpdir, file);
    }

    /**
     * lsEntry must not be null, because its attributes are read at once.
     */
    public ExaFile(URLFile sftpdir, String file, ChannelSftp.LsEntry lsEntry) throws URLException {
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
            return this.uri.toString().endsWith("/");
        }
        return attributes.isDir();
    }

    public boolean isPermitted() {
        return true;
    }

    /**
     * A leading dot marks a name as hidden unless it also ends with a dot, which keeps "." and
     * ".." visible.
     */
    public boolean isHidden() {
        String name = getName();
        boolean result = name.startsWith(".");
        result = result && !name.endsWith(".") && !name.endsWith("..");
        System.err.println("isHidden: " + this.uri);
        return result;
    }

    public Long getFileLength() {
        if (this.attributes != null)
            return this.attributes.getSize();
        return 0L;
    }

    /**
     * SFTP mtime is in seconds; scaling by 1000 gives milliseconds, so 1000 s becomes 1000000 ms.
     */
    public Long lastModified() {
        if (this.attributes != null)
            return this.attributes.getMTime() * 1000L;
        return 0L;
    }

    public void renameURLFile(String newName) throws URLException {
        String path = this.getPath();
        // The last character is dropped before searching so that a directory's trailing slash is
        // not the one found: "/a/b/" searches "/a/b", finds index 2, and yields "/a" plus "/" and
        // the new name.
        int i = this.getPath().substring(0, path.length() - 1).lastIndexOf("/");
        try {
            String newPath = this.getPath().substring(0, i) + "/" + newName;
            if (isDir()) {
                newPath += "/";
            }
            this.uri = new URI(this.getScheme(), this.getUser(), this.getHost(), this.getPort(), newPath, null, null);
        } catch (URISyntaxException ue) {
            throw new URLException(URLSystemView.URI_SYNTAX_ERROR, URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + newName);
        }
    }
}
