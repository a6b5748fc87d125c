package it.velrotix.procint.engine;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;

import java.io.File;
import java.io.FileNotFoundException;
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
	/** The session the context belongs to (set by the session for a design's context, taken from the parent for a sub-process's). */
	SessionContext sessionContext;
	private BPContext parent;
	private WorkflowGeometry geometry;
	private File jobDir;
	private File contextLogDir;
	private BPEngineLog desBatchLog;
	private int nestedLevel;
	private final HashMap<String, Object> inputData = new HashMap<String, Object>();
	private final HashMap<String, Object> outputData = new HashMap<String, Object>();
	private final HashMap<String, Node> inputDataNodes = new HashMap<String, Node>();

	/** @param id the design id */
	public BPContext(String id)
	{
		this.id = id;
	}

	/**
	 * The context of a process run inside another (a sub-process): the process's input data are
	 * named after its data nodes that no node writes, its output data after those that a node writes.
	 * @param nestedLevel how deep the process is nested: 0 for a design's top process
	 */
	public BPContext(BPContext parent, String name, WorkflowGeometry geometry, int design, File jobDir, File jobLogDir, File dataDir,
		BPEngineLog desBatchLog, int nestedLevel)
	{
		this(String.valueOf(design));
		this.parent = parent;
		this.sessionContext = parent == null ? null : parent.sessionContext;
		this.geometry = geometry;
		this.jobDir = jobDir;
		this.contextLogDir = jobLogDir;
		this.dataDir = dataDir;
		this.desBatchLog = desBatchLog;
		this.nestedLevel = nestedLevel;
		jobDir.mkdirs();
		jobLogDir.mkdirs();
		for (Node node : geometry.getNodes())
		{
			if (node instanceof DataNode)
			{
				if (node.getInNodes().isEmpty())
				{
					inputData.put(node.getName(), ((DataNode) node).getValue());
					inputDataNodes.put(node.getName(), node);
				}
				else
				{
					outputData.put(node.getName(), null);
				}
			}
		}
	}

	/** @return the context of the process that started this one, null for a design's top process */
	public BPContext getParent()
	{
		return parent;
	}

	/** @return the session the context belongs to */
	public SessionContext getSessionContext()
	{
		return sessionContext;
	}

	/** @return the workflow the process runs, null for a design's top process */
	public WorkflowGeometry getGeometry()
	{
		return geometry;
	}

	/** @return the live map of the process's input values, by data node name */
	public HashMap<String, Object> getInputData()
	{
		return inputData;
	}

	/** @return the live map of the process's output values, by data node name */
	public HashMap<String, Object> getOutputData()
	{
		return outputData;
	}

	/** @return the input data nodes of the process, by name */
	public HashMap<String, Node> getInputDataNode()
	{
		return inputDataNodes;
	}

	/** @return the directory the process's jobs work in */
	public File getJobDir()
	{
		return jobDir;
	}

	/** @return the directory of the process's logs */
	public File getContextLogDir()
	{
		return contextLogDir;
	}

	/** @return how deep the process is nested: 0 for a design's top process */
	public int getNestedLevel()
	{
		return nestedLevel;
	}

	/** @return the run log of the process; a design's top process gets one in the temp directory on first use */
	public synchronized BPEngineLog getDesBatchLog()
	{
		if (desBatchLog == null)
		{
			try
			{
				desBatchLog = new DefaultBPEngineLog("Design" + id, new File(System.getProperty("java.io.tmpdir"), "design" + id + "_"
					+ System.identityHashCode(this) + ".html"), null, java.util.logging.Level.INFO);
			}
			catch (FileNotFoundException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
		return desBatchLog;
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
