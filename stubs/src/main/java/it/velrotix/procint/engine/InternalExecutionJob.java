package it.velrotix.procint.engine;

import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;

/**
 * Host stand-in: InternalExecutionJob of the workflow platform, a job that always runs inside the
 * calling VM, so it shares the contexts of the engine job that runs it (handed in by that job,
 * {@link DefaultJob}); without one, those of the bean's project session and design.
 */
public abstract class InternalExecutionJob<B extends IntegrationJobBean> extends IntegrationJob<B>
{
	private AbstractJob engineJob;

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
}
