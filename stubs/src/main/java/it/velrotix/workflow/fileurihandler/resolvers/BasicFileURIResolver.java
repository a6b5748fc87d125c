package it.velrotix.workflow.fileurihandler.resolvers;

import java.io.File;
import java.net.URI;

/** Host stand-in: BasicFileURIResolver; a relative URI names a file below the working directory. */
public class BasicFileURIResolver
{
	/** @return the absolute file URI of a relative one; others as they are */
	public static URI toAbsolute(URI uri)
	{
		return uri == null || uri.isAbsolute() ? uri : new File(uri.getPath()).getAbsoluteFile().toURI();
	}
}
