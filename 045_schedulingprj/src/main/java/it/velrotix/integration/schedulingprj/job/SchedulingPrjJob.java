/*
 * Runs a scheduling-project job whose engine information comes from a remote object, located
 * through a lock file in the job directory. setupProcess must run before getEngineInfo can report
 * anything beyond an empty node.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.jobagent.rmi.AbstractRMIService;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.EngineInfo;
import it.velrotix.procint.engine.SubEngine;

import java.io.File;
import java.rmi.RemoteException;

public class SchedulingPrjJob extends DefaultJob implements SubEngine {

	private EngineExplorerRemote remote;

	public SchedulingPrjJob() {
		getJobLogs().remove(STDOUT_LABEL);
		getJobLogs().remove(STDERR_LABEL);
	}

	@Override
	protected void setupProcess() throws Exception {
		super.setupProcess();
		remote = (EngineExplorerRemote) AbstractRMIService
				.lookupServer(new File(getJobDir(), ".engine.explorer.lock"));
	}

	@Override
	public EngineInfo getEngineInfo() {
		EngineInfo ei = super.getEngineInfo();
		ei.clear();
		if (remote != null) {
			try {
				// A RemoteException leaves the info cleared, with no child.
				ei.addChild(remote.getEngineInfo());
			} catch (RemoteException ignored) {
			}
		}
		return ei;
	}

}
