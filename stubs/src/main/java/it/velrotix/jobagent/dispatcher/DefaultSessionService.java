package it.velrotix.jobagent.dispatcher;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;

/**
 * Host stand-in: DefaultSessionService of the workflow platform, the client side of a dispatcher session,
 * holding the log handler of each of its jobs. The dispatcher runs in this VM, so nothing is exported.
 */
public class DefaultSessionService
{
	private final Map<UUID, Handler> logHandlers = new ConcurrentHashMap<UUID, Handler>();

	/** Would export the service on the loopback port; the dispatcher is in this VM, so nothing is needed. */
	public void exportLoopback(int port)
	{
	}

	/** Sets the handler for the log records of job uuid. */
	public void addLogHandler(UUID uuid, Handler handler)
	{
		logHandlers.put(uuid, handler);
	}

	public void removeLogHandler(UUID uuid)
	{
		logHandlers.remove(uuid);
	}

	/** Ends the service, dropping its handlers. */
	public void disposeRMIService()
	{
		logHandlers.clear();
	}
}
