package it.velrotix.workflow.fileurihandler;

import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Host stand-in: NodeFileURIHandler, which turns a node's file URIs into files: embedded ones
 * (embedded:path) below the node's data directory, relative ones below the workflow directory,
 * others (file:) as they are.
 */
public class NodeFileURIHandler implements IntegrationJob.URIHandler
{
	private final Node node;
	private final IntegrationJob.URIHandler fallback;
	private File relativeDir;
	private File embeddedDir;

	public NodeFileURIHandler(Node node)
	{
		this.node = node;
		this.fallback = null;
	}

	/** A job's handler: what its own resolvers don't take, the fallback resolves. */
	public NodeFileURIHandler(IntegrationJob.URIHandler fallback)
	{
		this.node = null;
		this.fallback = fallback;
	}

	/** Resolves relative URIs below the directory (a file URI) from now on. */
	public void setupRelativeResolver(URI dir)
	{
		relativeDir = dir == null ? null : resolve(dir);
	}

	/** Resolves embedded URIs below the directory (a file URI) from now on. */
	public void setupEmbeddedResolver(URI dir)
	{
		embeddedDir = dir == null ? null : resolve(dir);
	}

	/**
	 * @return the URI the text is, or else the URI of the file path the text is (an absolute path as a file URI)
	 * @throws IllegalArgumentException if the text is neither
	 */
	public static URI fromString(String text)
	{
		try
		{
			return URI.create(text);
		}
		catch (IllegalArgumentException ex)
		{
			File file = new File(text);
			try
			{
				return file.isAbsolute() ? file.toURI() : new URI(null, null, text, null);
			}
			catch (URISyntaxException notAPath)
			{
				throw ex;
			}
		}
	}

	public File resolve(URI uri)
	{
		if (embeddedDir != null && EmbeddedFileURIResolver.isEmbeddedURI(uri))
		{
			return new File(embeddedDir, uri.getSchemeSpecificPart());
		}
		if (relativeDir != null && RelativeFileURIResolver.isRelativeURI(uri))
		{
			return new File(relativeDir, uri.getPath());
		}
		if (fallback != null)
		{
			return fallback.resolve(uri);
		}
		if (EmbeddedFileURIResolver.isEmbeddedURI(uri))
		{
			return new File(node.getUsrDataDir(), uri.getSchemeSpecificPart());
		}
		if (RelativeFileURIResolver.isRelativeURI(uri))
		{
			return new File(node.getWorkflowGeometry().getTempDir(), uri.getPath());
		}
		return new File(uri);
	}
}
