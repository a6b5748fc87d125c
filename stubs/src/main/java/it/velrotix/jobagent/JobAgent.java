package it.velrotix.jobagent;

import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.dispatcher.JobDispatcherRemote;

/** Host stand-in: JobAgent of the workflow platform, which gives access to the job dispatcher (here one in this VM). */
public class JobAgent
{
	private static final JobDispatcherRemote DISPATCHER = new JobDispatcher();

	public static JobDispatcherRemote getJobDispatcher()
	{
		return DISPATCHER;
	}
}
