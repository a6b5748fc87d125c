package it.velrotix.jobagent.dispatcher.lock;

import java.util.UUID;

/** Host stand-in: ForkProcessKeyLock of the workflow platform, the lock service of a job run in this VM: the job's id and class. */
public class ForkProcessKeyLock
{
	private final UUID uuid;
	private final Class<?> jobClass;

	public ForkProcessKeyLock(UUID uuid, Class<?> jobClass)
	{
		this.uuid = uuid;
		this.jobClass = jobClass;
	}
}
