package it.velrotix.workflow.fileurihandler.resolvers;

import java.net.URI;

/** Host stand-in: RelativeFileURIResolver; a relative URI (no scheme) names a file below the workflow directory. */
public class RelativeFileURIResolver
{
	public static boolean isRelativeURI(URI uri)
	{
		return uri != null && !uri.isAbsolute();
	}
}
