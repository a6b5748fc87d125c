package it.velrotix.jobagent.dispatcher;

import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

/** Host stand-in: JobDispatcherRemote of the workflow platform, the interface of the job dispatcher. */
public interface JobDispatcherRemote extends Remote
{
	/** @return a new unique id (for a session or a wait) */
	String newID() throws RemoteException;

	/** Opens a session whose log records go to the service. */
	void initializeSession(String sessionId, DefaultSessionService service) throws RemoteException;

	/**
	 * Makes a job of the node manager named by key, in the session.
	 * @param waitID id by which interrupt cancels the request
	 * @return the job's id
	 */
	UUID getProcess(String waitID, String sessionId, String key, JobDispatcher.ExecutionMode mode) throws RemoteException;

	/** @return the job with that id */
	IntegrationJob<IntegrationJobBean> getJob(UUID uuid) throws RemoteException;

	/** @return the host that runs the job */
	HostInfo getHostInfo(UUID uuid) throws RemoteException;

	/** Cancels the getProcess request made under waitID. */
	void interrupt(String waitID) throws RemoteException;

	/** Closes the session, disposing its jobs when dispose is true. */
	void disposeSession(String sessionId, boolean dispose) throws RemoteException;
}
