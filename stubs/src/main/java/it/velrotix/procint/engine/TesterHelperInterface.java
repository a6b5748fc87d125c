package it.velrotix.procint.engine;

import java.io.File;

/** Host stand-in: TesterHelperInterface of the workflow platform, the integration test that gives a helper its directories. */
public interface TesterHelperInterface
{
	/** @return the directory the test job works in */
	File getTestDir();

	File getTestLogDir();

	File getTestTempDir();
}
