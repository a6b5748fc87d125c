package it.velrotix.workflow.fileurihandler;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;
import java.net.URI;

/**
 * Host stand-in: NodeFileURIHandler, which turns a node's file URIs into files: embedded ones
 * (embedded:path) below the node's data directory, relative ones below the workflow directory,
 * others (file:) as they are.
 */
public class NodeFileURIHandler
{
	private final Node node;

	public NodeFileURIHandler(Node node)
	{
		this.node = node;
	}

	/** @throws IllegalArgumentException if the text is not a URI */
	public static URI fromString(String text)
	{
		return URI.create(text);
	}

	public File resolve(URI uri)
	{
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
