/*
 * Runs a sync start node on a thread of its own: it counts the node's outgoing edges, stores that
 * count in the process context under a key built from both job class names and both paired node
 * names, and exits on SYNC_START_EXIT_PORT. SyncEndJob decrements that same counter once per
 * arriving branch and lets the flow continue only when it reaches zero.
 */
package it.velrotix.integration.logicsync.job;

import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.SyncStartNode;
import it.velrotix.integration.logicsync.workflow.library.SyncStartNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.Port;

public class SyncStartJob extends AbstractJob implements Runnable {

	private static final String MESSAGE_OUT_GATES = SyncStartNodeManager.getString("logicsync.start.label.outgates"); //$NON-NLS-1$
	

	public final static Port SYNC_START_EXIT_PORT = new ExitPort();
	

	public SyncStartJob() {
		
		getJobLogs().clear();
	}

	
	public void disposeEngine() { } // Nothing to do here

	public void killEngine() { } // Nothing to do here
	

	public void startEngine() throws Exception {
				
		Thread asyncRunner = new Thread(this);
		asyncRunner.setName(this.getJobName());
		// The new thread gets the node class's loader as its context loader, so lookups made on
		// that thread go through that loader.
		asyncRunner.setContextClassLoader(getNode().getClass().getClassLoader());
		asyncRunner.start();
	
	}

	
	@Override
	public void run() {

		SyncStartNode syncStartNode = (SyncStartNode) getNode();
		SyncEndNode syncEndNode = syncStartNode.getCompanion();
		// With three outgoing edges the counter starts at 3; SyncEndJob then turns it into 2, 1
		// and 0, and releases on the third arrival.
		Integer syncCount = syncStartNode.getOutEdges().size();								
		if (syncEndNode == null) {
			// No sync end node to count down: the job fails, as SyncEndJob does without its companion.
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
			return;
		}
		// Must match the key SyncEndJob builds character for character, or the end job finds no
		// counter and fails.
		String syncKey =
			SyncStartJob.class.getName() + "#" + syncStartNode.getName() + "&" + 
			SyncEndJob.class.getName() + "#" + syncEndNode.getName(); 

		getBPContext().setAttribute(syncKey, syncCount);
		
		toOutLog(MESSAGE_OUT_GATES + " = " + syncCount  + ", "+ syncStartNode.getName()+" -> "+syncEndNode.getName());

		engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, SYNC_START_EXIT_PORT);
		
	}

	
}
