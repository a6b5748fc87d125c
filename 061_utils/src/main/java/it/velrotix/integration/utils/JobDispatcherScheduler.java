/*
 * Runs one integration job through the job dispatcher. evolve exports a loopback session service,
 * opens a session, obtains a local-mode process, forwards its logs to the given logger, then sets
 * up and starts the job and fetches its result bean. kill may run on another thread: it marks the
 * job killed, interrupts the pending process request and kills any process already assigned.
 * dispose then releases the process, log handler, session and RMI service.
 */
package it.velrotix.integration.utils;

import it.velrotix.jobagent.JobAgent;
import it.velrotix.jobagent.dispatcher.DefaultSessionService;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.dispatcher.JobDispatcherRemote;
import it.velrotix.jobagent.dispatcher.log.LoggerForwardingHandler;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.JobDispatcherIntegrationJob;

import java.rmi.RemoteException;
import java.util.UUID;
import java.util.logging.Logger;

public class JobDispatcherScheduler<IJB extends IntegrationJobBean> {

	private IntegrationJob<IJB> process;
	private volatile JobDispatcherRemote jobDispatcher;
	private DefaultSessionService sessionService;
	private String sessionId;
	private volatile String waitID;
	private IJB bean;
	private Logger logger;
	private volatile boolean isKilled;

	public JobDispatcherScheduler(IJB bean, Logger logger) {
		this.bean = bean;
		this.logger = logger;
	}

	public void evolve() throws Exception {
		jobDispatcher = JobAgent.getJobDispatcher();

		sessionService = new DefaultSessionService();
		sessionService.exportLoopback(0);

		sessionId = jobDispatcher.newID();
		jobDispatcher.initializeSession(sessionId, sessionService);

		// waitID is assigned before the lock, so that kill can interrupt a getProcess call that is
		// still blocked.
		waitID = jobDispatcher.newID();
		// kill() locks on 'this' as well, so it sees the process only once it is assigned
		synchronized (this) {
			if (isKilled)
				return;
			UUID uuid = jobDispatcher.getProcess(waitID, sessionId, 
					bean.getNodeManagerKey(), JobDispatcher.ExecutionMode.LOCAL_MODE);
			process = (IntegrationJob) new JobDispatcherIntegrationJob(jobDispatcher, uuid);
		}
		// A kill that arrives just after the block has already killed the assigned process, so
		// setup and start are skipped.
		if (isKilled)
			return;
		
		sessionService.addLogHandler(process.getUuid(), new LoggerForwardingHandler(logger));
		
		process.setupJob(bean);
		
		process.startJob();

		retrieveOutputs();

	}

	/**
	 * The bean is checked only for null and is not handed back by evolve.
	 */
	protected IntegrationJobBean retrieveOutputs() throws Exception {
		IntegrationJobBean resultBean = process.getJobBean();

		if (resultBean == null)
			throw new Exception("Cannot retrieve outputs");
		
		return resultBean;
	}

	/**
	 * Exceptions are swallowed, so kill never fails the caller even if the dispatcher is
	 * unreachable.
	 */
	public void kill() {
		try {
			isKilled = true;

			if (waitID != null && jobDispatcher != null)
				jobDispatcher.interrupt(waitID);

			synchronized (this) {
				if (process != null)
					process.killJob();
			}

		} catch (Exception e) {
		}
	}

	public void dispose() {
		try {

			if (process!=null)
				process.disposeJob();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (sessionService!=null)
				sessionService.removeLogHandler(process.getUuid());
			
		} catch (Exception e) {
		}

		// The session is disposed before the RMI service is released, and both steps happen only
		// when evolve got far enough to obtain a dispatcher.
		if (jobDispatcher!=null) {
			try {
				jobDispatcher.disposeSession(sessionId, true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			sessionService.disposeRMIService();
		}
	}
	
}
