package it.velrotix.jobagent.dispatcher;

import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: JobDispatcher of the workflow platform, which makes the jobs of the nodes. Here every mode
 * makes the job in this VM: the node manager named by the key (its class name) gives the job class.
 */
public class JobDispatcher implements JobDispatcherRemote
{
	/** Where a job runs. */
	public enum ExecutionMode
	{
		LOCAL_MODE, FORK_MODE, GRID_MODE
	}

	private final Map<String, DefaultSessionService> sessions = new ConcurrentHashMap<String, DefaultSessionService>();
	private final Map<UUID, IntegrationJob<IntegrationJobBean>> jobs = new ConcurrentHashMap<UUID, IntegrationJob<IntegrationJobBean>>();
	private final Map<UUID, String> jobSessions = new ConcurrentHashMap<UUID, String>();

	@Override
	public String newID()
	{
		return UUID.randomUUID().toString();
	}

	@Override
	public void initializeSession(String sessionId, DefaultSessionService service)
	{
		sessions.put(sessionId, service);
	}

	@Override
	@SuppressWarnings("unchecked")
	public UUID getProcess(String waitID, String sessionId, String key, ExecutionMode mode) throws RemoteException
	{
		try
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// a key that names no class is the key of a manager that a node library of this VM holds (a plug-in's)
			NodeManager known = NodeLibrary.findNodeManager(key);
			JobAgentIntegrationNodeManager manager = (JobAgentIntegrationNodeManager) (known != null ? known
				: Class.forName(key, true, loader).getDeclaredConstructor().newInstance());
			IntegrationJob<IntegrationJobBean> job = (IntegrationJob<IntegrationJobBean>) manager.getIntegrationClass()
				.getDeclaredConstructor().newInstance();
			UUID uuid = UUID.randomUUID();
			job.initJob(uuid);
			jobs.put(uuid, job);
			jobSessions.put(uuid, sessionId);
			return uuid;
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new RemoteException("cannot make the job of " + key, e);
		}
	}

	@Override
	public IntegrationJob<IntegrationJobBean> getJob(UUID uuid) throws RemoteException
	{
		IntegrationJob<IntegrationJobBean> job = jobs.get(uuid);
		if (job == null)
		{
			throw new RemoteException("no job " + uuid);
		}
		return job;
	}

	@Override
	public HostInfo getHostInfo(UUID uuid)
	{
		return HostInfo.localInfo();
	}

	/** getProcess makes the job at once, so no request is ever waiting: nothing to cancel. */
	@Override
	public void interrupt(String waitID)
	{
	}

	/** Forgets the session and its jobs (they are disposed through their handles). */
	@Override
	public void disposeSession(String sessionId, boolean dispose)
	{
		sessions.remove(sessionId);
		jobSessions.entrySet().removeIf(e -> {
			boolean mine = e.getValue().equals(sessionId);
			if (mine)
			{
				jobs.remove(e.getKey());
			}
			return mine;
		});
	}
}
