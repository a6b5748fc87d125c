package it.velrotix.util.swing.urlfileexplorer;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Host stand-in: URLFile of the workflow platform, a file or directory of a URL file view, named by its URI (for
 * example sftp://user@host:22/home/user/a.txt). Subclasses tell whether it is a directory.
 */
public abstract class URLFile
{
	protected URI uri;

	/** @param path the absolute path, "" for none */
	public URLFile(String scheme, String user, String host, int port, String path) throws URLException
	{
		try
		{
			uri = new URI(scheme, user, host, port, path, null, null);
		}
		catch (URISyntaxException ex)
		{
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR, URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + path, ex);
		}
	}

	public URLFile(URI uri)
	{
		this.uri = uri;
	}

	/** @param uriString the URI, or a path alone */
	public URLFile(String uriString) throws URLException
	{
		try
		{
			uri = new URI(uriString);
		}
		catch (URISyntaxException ex)
		{
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR, URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + uriString, ex);
		}
	}

	/**
	 * @param dir the directory (a path ending with "/") or the server prefix (no path) the file is in; null for none
	 * @param file the path appended to dir's: a name in the directory, or the absolute path after the prefix
	 */
	public URLFile(URLFile dir, String file) throws URLException
	{
		try
		{
			uri = dir == null ? new URI(null, null, file, null)
				: new URI(dir.getScheme(), dir.getUser(), dir.getHost(), dir.getPort(), dir.getPath() + file, null, null);
		}
		catch (URISyntaxException ex)
		{
			throw new URLException(URLSystemView.URI_SYNTAX_ERROR, URLSystemView.URI_SYNTAX_ERROR_MESSAGE + ": " + file, ex);
		}
	}

	public abstract boolean isDir();

	public URI getURI()
	{
		return uri;
	}

	public String getScheme()
	{
		return uri.getScheme();
	}

	public String getUser()
	{
		return uri.getUserInfo();
	}

	public String getHost()
	{
		return uri.getHost();
	}

	public int getPort()
	{
		return uri.getPort();
	}

	/** @return the path, a directory's with its trailing "/" */
	public String getPath()
	{
		return uri.getPath();
	}

	/** @return the last name of the path, without a directory's trailing "/" */
	public String getName()
	{
		String path = getPath().endsWith("/") ? getPath().substring(0, getPath().length() - 1) : getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** @return the URI */
	@Override
	public String toString()
	{
		return uri.toString();
	}
}
