package it.velrotix.procint.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.library.IntegrationNodeManager;

/** Host stand-in: JobAgentIntegrationNodeManager, the manager of a node whose job the job agent runs: the job class and the helper that makes its bean. */
public abstract class JobAgentIntegrationNodeManager extends IntegrationNodeManager
{
	/** @return the class of the node's job */
	public abstract Class<? extends IntegrationJob<?>> getIntegrationClass();

	/** @return a new helper making the job bean of the node */
	public abstract IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode);

	/** @return the class of the handler that the host starts with the node's pool of jobs and ends with it, or null for none */
	public Class<? extends it.velrotix.workflow.library.PoolHandler> getPoolHandlerClass()
	{
		return null;
	}
}
