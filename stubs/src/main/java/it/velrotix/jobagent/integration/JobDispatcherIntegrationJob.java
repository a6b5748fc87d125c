package it.velrotix.jobagent.integration;

import it.velrotix.jobagent.dispatcher.JobDispatcherRemote;

import java.rmi.RemoteException;
import java.util.UUID;

/**
 * Host stand-in: JobDispatcherIntegrationJob of the workflow platform, the handle on a job that a job
 * dispatcher made: every call goes to that job.
 */
public class JobDispatcherIntegrationJob extends IntegrationJob<IntegrationJobBean>
{
	private final IntegrationJob<IntegrationJobBean> job;

	public JobDispatcherIntegrationJob(JobDispatcherRemote dispatcher, UUID uuid) throws RemoteException
	{
		job = dispatcher.getJob(uuid);
		initJob(uuid);
	}

	@Override
	public IntegrationJobBean getJobBean()
	{
		return job.getJobBean();
	}

	@Override
	public void setupJob(IntegrationJobBean bean) throws Exception
	{
		job.setupJob(bean);
	}

	@Override
	public int start() throws Exception
	{
		return job.startJob();
	}

	@Override
	public String performTest(int step) throws Exception
	{
		return job.performJobTest(step);
	}

	@Override
	public int introspect() throws Exception
	{
		return job.introspectJob();
	}

	@Override
	public void kill() throws Exception
	{
		job.killJob();
	}

	@Override
	public void dispose() throws Exception
	{
		job.disposeJob();
	}

	@Override
	public void disposeAndClean() throws Exception
	{
		job.disposeAndClean();
	}

	@Override
	public boolean isAlive() throws Exception
	{
		return job.isAlive();
	}
}
