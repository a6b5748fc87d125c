package it.velrotix.workflow.library;

import java.io.File;

/**
 * Host stand-in: PoolHandler of the workflow platform, what a node manager names to be run when the host opens a pool
 * of jobs of its nodes (initPool) and when it closes it (disposePool); its temp dir is the Java temp dir unless one
 * is set.
 */
public abstract class PoolHandler
{
	private File tempDir = new File(System.getProperty("java.io.tmpdir"));

	/** Runs as the pool opens. */
	public abstract void initPool();

	/** Runs as the pool closes. */
	public abstract void disposePool();

	/** @return the folder for the handler's files */
	public File getTempDir()
	{
		return tempDir;
	}

	public void setTempDir(File tempDir)
	{
		this.tempDir = tempDir;
	}
}
