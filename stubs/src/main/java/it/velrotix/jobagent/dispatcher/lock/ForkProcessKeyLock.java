package it.velrotix.jobagent.dispatcher.lock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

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

	/** The locks of this VM, one per job class and key. */
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	private ReentrantLock lockOf(String key)
	{
		return LOCKS.computeIfAbsent(jobClass.getName() + "#" + key, k -> new ReentrantLock());
	}

	/** Waits until no other job of the same class holds the key, then holds it. */
	public void lock(String key)
	{
		lockOf(key).lock();
	}

	/** Releases the key held by lock. */
	public void unlock(String key)
	{
		lockOf(key).unlock();
	}
}
