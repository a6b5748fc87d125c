package it.velrotix.procint.engine;

import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.logic.engine.JobLog;

/** Host stand-in: EngineUtils, what the engine asks of a node before running it. */
public final class EngineUtils
{
	private EngineUtils()
	{
	}

	/** @return the licensed feature the manager's nodes need: its licence key (null when none) */
	public static String getFeature(NodeManager manager, JobLog log, boolean myNodeToolPresent)
	{
		return manager == null ? null : manager.getLicenseKey();
	}
}
