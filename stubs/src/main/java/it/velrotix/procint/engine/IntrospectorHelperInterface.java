package it.velrotix.procint.engine;

import java.io.File;

/** Host stand-in: IntrospectorHelperInterface of the workflow platform, the introspection that gives a helper its directories. */
public interface IntrospectorHelperInterface
{
	/** @return the directory the introspection job works in */
	File getIntrospectionDir();

	File getIntrospectionLogDir();

	File getIntrospectionTempDir();

	/** @return the file the introspection job writes its result to */
	File getIntrospectionResultFile();

	/** @return the signature of the introspected model */
	String computeSignature();

	/** @return whether the introspection runs the model again rather than reusing earlier results */
	boolean isForceRefresh();
}
