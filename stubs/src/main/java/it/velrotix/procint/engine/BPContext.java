package it.velrotix.procint.engine;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: BPContext, the context of one run of a business process (workflow) for one design:
 * its id (the design id), the jobs already run in it and the named attributes its jobs share.
 */
public class BPContext
{
	private final String id;
	private final Map<String, AbstractJob> previousJobs = new LinkedHashMap<String, AbstractJob>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final HashMap<String, Object> inputFiles = new HashMap<String, Object>();
	private final HashMap<String, Object> bufferVars = new HashMap<String, Object>();
	private File dataDir;

	/** @param id the design id */
	public BPContext(String id)
	{
		this.id = id;
	}

	/** @return the design id */
	public String getId()
	{
		return id;
	}

	/** @return the live map of the jobs that ended in this run, by node name */
	public Map<String, AbstractJob> getPreviousJobs()
	{
		return previousJobs;
	}

	/** @return the live map of the files handed to the process, by the name of the node they are for: a String[] of names in the data directory */
	public HashMap<String, Object> getInputFiles()
	{
		return inputFiles;
	}

	/** @return the live map of the values the process's buffer nodes hold, by node name */
	public HashMap<String, Object> getBufferVars()
	{
		return bufferVars;
	}

	/** @return the directory of the process's files (set up by each job: the directory its job directory is made in) */
	public File getDataDir()
	{
		return dataDir;
	}

	public void setDataDir(File dataDir)
	{
		this.dataDir = dataDir;
	}

	public synchronized Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}
}
