package it.velrotix.workflow.fileurihandler.resolvers;

import java.net.URI;
import java.net.URISyntaxException;

/** Host stand-in: EmbeddedFileURIResolver; an embedded URI (embedded:path) names a file kept with the node. */
public class EmbeddedFileURIResolver
{
	public static final String SCHEME = "embedded";

	/** @return embedded:attribute/name, the URI of a file kept with the node for that attribute */
	public static URI createEmbeddedURI(String attribute, String name)
	{
		try
		{
			return new URI(SCHEME, attribute + "/" + name, null);
		}
		catch (URISyntaxException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	public static boolean isEmbeddedURI(URI uri)
	{
		return SCHEME.equals(uri.getScheme());
	}
}
