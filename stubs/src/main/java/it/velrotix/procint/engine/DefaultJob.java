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
	private IntegrationJob<IntegrationJobBean> process;

	@SuppressWarnings("unchecked")
	public void startEngine() throws Exception
	{
		try
		{
			JobAgentIntegrationNodeManager manager = (JobAgentIntegrationNodeManager) getNode().getNodeManager();
			IntegrationHelper<?> helper = manager.getIntegrationHelper((GridApplicationNode) getNode());
			helper.setJob(this);
			IntegrationJobBean bean = helper.getBean();
			helper.initBean(bean);
			process = (IntegrationJob<IntegrationJobBean>) manager.getIntegrationClass().getConstructor().newInstance();
			if (process instanceof InternalExecutionJob)
			{
				((InternalExecutionJob<?>) process).setEngineJob(this);
			}
			process.setupJob(bean);
			process.startJob();
			getOutputDataPorts().clear();
			getOutputDataPorts().putAll(bean.getOutputPorts());
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getExitPort());
		}
		catch (Exception ex)
		{
			toErrLog(String.valueOf(ex.getMessage()), ex);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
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
