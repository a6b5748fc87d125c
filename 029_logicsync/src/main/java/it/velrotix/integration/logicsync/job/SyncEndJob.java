package it.velrotix.integration.logicsync.job;

import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.SyncStartNode;
import it.velrotix.integration.logicsync.workflow.library.SyncEndNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.Port;

/**
 * Joins the branches opened by the companion SyncStartJob. Each arriving branch decrements a
 * shared counter, and only the branch that brings it to zero continues downstream.
 */
public class SyncEndJob extends AbstractJob implements Runnable {

	private static final String MESSAGE_IN_GATES = SyncEndNodeManager.getString("logicsync.end.label.ingates"); //$NON-NLS-1$

	private static final String MESSAGE_LOCKED = SyncEndNodeManager.getString("logicsync.end.label.locked"); //$NON-NLS-1$

	private static final String MESSAGE_RELEASED = SyncEndNodeManager.getString("logicsync.end.label.released"); //$NON-NLS-1$
	
	public final static Port SYNC_END_EXIT_PORT  = new ExitPort();
	
	//thread safety constructs
	public static Object MUTEX = new Object();

	
	public SyncEndJob() {
		getJobLogs().clear();
	}

	public void disposeEngine() {
		// Nothing to do here
	}

	public void killEngine() {
		// Nothing to do here
	}

	public void startEngine() throws Exception {
		// Runs on its own thread named after the job, with the node's class loader as context
		// loader.
		Thread asyncRunner = new Thread(this);
		asyncRunner.setName(this.getJobName());
		asyncRunner.setContextClassLoader(getNode().getClass().getClassLoader());
		asyncRunner.start();		
	}

	@Override
	public void run() {
		// Any Throwable (no counter stored by SyncStartJob in this process, or no companion) ends the
		// job as failed on EXCEPTION_PORT instead of ending the thread with engineEnd never called.
		try {
			countArrival();
		} catch (Throwable th) {
			toErrLog(th.toString(), th);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}

	private void countArrival() {
		
		// The companion
		SyncEndNode syncEndNode = (SyncEndNode) getNode();
		SyncStartNode syncStartNode = syncEndNode.getCompanion();
		// Same value SyncStartJob stored as the initial count, used only for the gate log.
		int origSyncCount = syncStartNode.getOutEdges().size();

		// The key to identify the counter 
		String syncKey =
			SyncStartJob.class.getName() + "#" + syncStartNode.getName() + "&" + 
			SyncEndJob.class.getName() + "#" + syncEndNode.getName(); 		

		/*
		 * The synchronized block is needed to have atomicity in the
		 * search-modify operation: the two operations must be executed together,
		 * otherwise we can have synchronization problems. Further,
		 * synchronization of sync* Jobs is needed to ensure coherency of the
		 * control parameter.
		 */
		
		Integer newSyncCount=null;
		synchronized (MUTEX) {

			Integer syncCount = (Integer) getBPContext().getAttribute(syncKey);
			// Relies on SyncStartJob having stored the counter under the same key. A missing
			// attribute makes the unboxing throw NullPointerException, which run reports as a failure.
			newSyncCount = syncCount - 1;
			getBPContext().setAttribute(syncKey, newSyncCount);
		}
	
		
		// With 3 out-edges and the counter now at 1, this logs 2/3.
		toOutLog(MESSAGE_IN_GATES + " = " + (origSyncCount-newSyncCount) + "/" + origSyncCount + ", "+ syncStartNode.getName()+" -> "+syncEndNode.getName());

		// Any non-zero value, including a negative one, ends the branch on NULL_PORT.
		if (newSyncCount != 0) {
			// Stop all the branches but the last
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.NULL_PORT);
			toOutLog(MESSAGE_LOCKED);
		} else {
			// Last branch arrived, release.
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, SYNC_END_EXIT_PORT);
			toOutLog(MESSAGE_RELEASED);
		}
	}

}
