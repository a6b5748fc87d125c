package it.velrotix.procint.engine;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.Port;

/**
 * Host stand-in: DefaultJob, the engine job of a node that the job agent runs: it has the node's
 * helper make and fill the bean, runs the node's integration job (the "process") in this JVM with
 * it, takes the bean's output values as its own and ends on {@link #getExitPort()}; a failure ends
 * it on the exception port with the message in its log.
 */
public class DefaultJob extends AbstractJob
{
	/** The label of the job's standard-output log. */
	protected static final String STDOUT_LABEL = "stdout";
	/** The label of the job's standard-error log. */
	protected static final String STDERR_LABEL = "stderr";

	private IntegrationJob<IntegrationJobBean> process;
	private IntegrationJobBean jobBean;
	/** Whether the job was killed. */
	protected boolean isKilled;

	public void startEngine() throws Exception
	{
		try
		{
			setupJob(getJobContext());
			process.setupJob(jobBean);
			setupProcess();
			process.startJob();
			retrieveOutputs();
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getExitPort());
		}
		catch (Exception ex)
		{
			toErrLog(String.valueOf(ex.getMessage()), ex);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}

	/** Runs once the process is set up, before it starts; nothing more by default. */
	protected void setupProcess() throws Exception
	{
	}

	/** @return what the job tells the host's monitor: its name */
	public EngineInfo getEngineInfo()
	{
		return new EngineInfo(getJobName());
	}

	/** Makes the bean of the job (through the node's helper) and the node's integration job that runs with it. */
	@SuppressWarnings("unchecked")
	public void setupJob(JobContext jobContext) throws Exception
	{
		JobAgentIntegrationNodeManager manager = (JobAgentIntegrationNodeManager) getNode().getNodeManager();
		IntegrationHelper<?> helper = manager.getIntegrationHelper((GridApplicationNode) getNode());
		helper.setJob(this);
		jobBean = helper.getBean();
		helper.initBean(jobBean);
		process = (IntegrationJob<IntegrationJobBean>) manager.getIntegrationClass().getConstructor().newInstance();
		if (process instanceof InternalExecutionJob)
		{
			((InternalExecutionJob<?>) process).setEngineJob(this);
		}
	}

	/** @return the bean of the job, null before {@link #setupJob} */
	public IntegrationJobBean getJobBean()
	{
		return jobBean;
	}

	/** Takes the bean's output values as the job's own. @return the bean */
	protected IntegrationJobBean retrieveOutputs() throws Exception
	{
		getOutputDataPorts().clear();
		getOutputDataPorts().putAll(jobBean.getOutputPorts());
		return jobBean;
	}

	/** @return the port the job ends on when its process ran: the exit port */
	protected Port getExitPort()
	{
		return Port.EXIT_PORT;
	}

	/** @return the node's integration job, null before the job starts */
	public IntegrationJob<?> getProcess()
	{
		return process;
	}

	public void killEngine()
	{
		isKilled = true;
		try
		{
			if (process != null)
			{
				process.killJob();
			}
		}
		catch (Exception ex)
		{
			toErrLog(String.valueOf(ex.getMessage()), ex);
		}
	}

	public void disposeEngine()
	{
		try
		{
			if (process != null)
			{
				process.disposeJob();
			}
		}
		catch (Exception ex)
		{
			toErrLog(String.valueOf(ex.getMessage()), ex);
		}
	}
}
