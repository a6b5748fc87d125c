package it.velrotix.procint.engine;

import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;

/**
 * Host stand-in: InternalExecutionJob of the workflow platform, a job that always runs inside the
 * calling VM, so it shares the contexts and the job log of the engine job that runs it (handed in by
 * that job, {@link DefaultJob}); without one, those of the bean's project session and design, and a log of its own.
 */
public abstract class InternalExecutionJob<B extends IntegrationJobBean> extends IntegrationJob<B>
{
	private AbstractJob engineJob;
	private final JobLog jobLog = new JobLog();

	/** Hands in the engine job that runs this one. */
	public void setEngineJob(AbstractJob engineJob)
	{
		this.engineJob = engineJob;
	}

	public SessionContext getSessionContext()
	{
		return engineJob != null ? engineJob.getSessionContext() : SessionContext.getSession(getJobBean().getProjectName());
	}

	public JobContext getJobContext()
	{
		return engineJob != null ? engineJob.getJobContext() : new JobContext(getSessionContext().getBPContext(getJobBean().getDesignId()));
	}

	public JobLog getJobLog()
	{
		return engineJob != null ? engineJob.getJobLog() : jobLog;
	}
}
