package it.velrotix.procint.engine;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host stand-in: AbstractJob, the job the host's engine runs in its own JVM for a node. The host
 * sets it up for a node ({@link #setup}), then {@link #execute} starts the engine and waits until
 * the job calls {@link #engineEnd}; the event names the exit port the flow goes on from.
 */
public abstract class AbstractJob
{
	/** The message of a job killed at its timeout (the seconds as %s). */
	protected static final String TIMEDOUT_JOB = "The job did not end within %s seconds: it is killed";
	/** The names of the files in the job's log directory that take the program's output and error. */
	protected static final String STDOUT_FILENAME = IntegrationServer.STDOUT_FILENAME;
	protected static final String STDERR_FILENAME = IntegrationServer.STDERR_FILENAME;

	private Node node;
	private File jobDir;
	private File jobLogDir;
	private String designID;
	private String projectName;
	private Map<DataPort, Object> inputDataPorts;
	private Map<DataPort, Object> outputDataPorts;
	private final List<JobLog> jobLogs = new ArrayList<JobLog>();
	private final JobLog jobLog = new JobLog();
	private final CountDownLatch end = new CountDownLatch(1);
	private EngineEndEvent endEvent;
	private SessionContext sessionContext;
	private BPContext bpContext;

	public abstract void startEngine() throws Exception;

	public abstract void killEngine();

	public abstract void disposeEngine();

	/**
	 * Binds the job to its node and a new job directory (with its log directory): the inputs are the
	 * values of the data nodes mapped on connector 1, the outputs the ports mapped on connector 3;
	 * the job shares the session of the project and the process context of the design.
	 */
	public void setup(Node node, File jobDir, String designID, String projectName)
	{
		this.node = node;
		this.jobDir = jobDir;
		this.jobLogDir = new File(jobDir, "log");
		jobLogDir.mkdirs();
		this.designID = designID;
		this.projectName = projectName;
		// a file node maps no ports: its data nodes are the ones linked to its connectors 0 and 2
		boolean application = node instanceof ApplicationNode;
		inputDataPorts = application ? ((ApplicationNode) node).getDataPorts(1, true) : linkedDataPorts(node, 0, true);
		// a data node that a job computes (a buffer) hands on its own value
		outputDataPorts = application ? ((ApplicationNode) node).getDataPorts(3, false)
			: node instanceof DataNode ? ownDataPort((DataNode) node) : linkedDataPorts(node, 2, false);
		jobLogs.add(jobLog);
		sessionContext = SessionContext.getSession(projectName);
		bpContext = sessionContext.getBPContext(designID);
		// the process's files are in the directory its jobs' directories are made in
		bpContext.setDataDir(jobDir.getAbsoluteFile().getParentFile());
	}

	/** Binds the job as {@link #setup(Node, File, String, String)} does, as a job of the process whose context is given (a sub-process). */
	public void setup(Node node, File jobDir, String designID, String projectName, BPContext context)
	{
		setup(node, jobDir, designID, projectName);
		bpContext = context;
	}

	/**
	 * @return a port named after each data node linked to the connector (none when the node lacks it), with the
	 *         node's value or null
	 */
	private static Map<DataPort, Object> linkedDataPorts(Node node, int connector, boolean withValues)
	{
		Map<DataPort, Object> ports = new LinkedHashMap<DataPort, Object>();
		Connector c = node.getConnector(connector);
		for (Node linked : c == null ? new ArrayList<Node>() : c.isInput() ? node.getInNodes(c) : node.getOutNodes(c))
		{
			if (linked instanceof DataNode)
			{
				DataNode data = (DataNode) linked;
				ports.put(new NamePort(data.getDataType(), data.getName()), withValues ? data.getValue() : null);
			}
		}
		return ports;
	}

	/** @return the one port named after the data node, without a value */
	private static Map<DataPort, Object> ownDataPort(DataNode node)
	{
		Map<DataPort, Object> ports = new LinkedHashMap<DataPort, Object>();
		ports.put(new NamePort(node.getDataType(), node.getName()), null);
		return ports;
	}

	/** Starts the engine, waits for its end and disposes it; the ended job joins the previous jobs of its process. */
	public EngineEndEvent execute() throws Exception
	{
		try
		{
			startEngine();
			end.await();
			bpContext.getPreviousJobs().put(node.getName(), this);
			return endEvent;
		}
		finally
		{
			disposeEngine();
		}
	}

	private it.velrotix.workflow.Port jobExitValue;

	/** Names the port the job's exit value is given on. */
	protected void setJobExitValue(it.velrotix.workflow.Port port)
	{
		jobExitValue = port;
	}

	/** @return the port the job's exit value is given on, null when none was named */
	public it.velrotix.workflow.Port getJobExitValue()
	{
		return jobExitValue;
	}

	/** Ends the job on that exit port. */
	protected void engineEnd(EngineEndEvent.EndType type, it.velrotix.workflow.Port exitPort)
	{
		endEvent = new EngineEndEvent(this, type, exitPort);
		end.countDown();
	}

	protected void toOutLog(String message)
	{
		Logger.getLogger(getClass().getName()).info(message);
	}

	protected void toErrLog(String message, Throwable th)
	{
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, message, th);
		jobLog.addErrorMessage(message);
	}

	protected void toErrLog(String message)
	{
		toErrLog(message, null);
	}

	/** Logs the warning and adds it to the job's log. */
	protected void toWarnLog(String message)
	{
		Logger.getLogger(getClass().getName()).warning(message);
		jobLog.addWarningMessage(message);
	}

	public Node getNode()
	{
		return node;
	}

	/** @return the node as the application node it is */
	public GridApplicationNode getApplicationNode()
	{
		return (GridApplicationNode) node;
	}

	public File getJobDir()
	{
		return jobDir;
	}

	public File getJobLogDir()
	{
		return jobLogDir;
	}

	public String getJobName()
	{
		return node.getName() + "_" + designID;
	}

	/** @return the design's number */
	public int getDesignID()
	{
		return Integer.parseInt(designID);
	}

	public String getProjectName()
	{
		return projectName;
	}

	public Map<DataPort, Object> getInputDataPorts()
	{
		return inputDataPorts;
	}

	public Map<DataPort, Object> getOutputDataPorts()
	{
		return outputDataPorts;
	}

	/** @return what the jobs of the project's session share */
	public SessionContext getSessionContext()
	{
		return sessionContext;
	}

	/** @return what the jobs of this design's process share */
	public BPContext getBPContext()
	{
		return bpContext;
	}

	/** @return the job's place in the run: its parent is the design's process context */
	public JobContext getJobContext()
	{
		return new JobContext(bpContext);
	}

	public JobLog getJobLog()
	{
		return jobLog;
	}

	/** @return the logs the host keeps for this job; a job that keeps none clears it */
	public List<JobLog> getJobLogs()
	{
		return jobLogs;
	}
}
