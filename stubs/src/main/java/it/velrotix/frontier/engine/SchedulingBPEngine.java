package it.velrotix.frontier.engine;

import it.velrotix.frontier.batch.FrontierBatchLog;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.procint.engine.AbstractEngine;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.EngineInfo;
import it.velrotix.procint.engine.SessionContext;
import it.velrotix.workflow.WorkflowGeometry;

import java.util.Hashtable;

/**
 * Host stand-in: SchedulingBPEngine, the host's optimisation engine that runs a project's scheduler over its
 * workflow. The engine is not rebuilt: this plain stand-in takes the designs of the project's DOE table (as the
 * inputs set them) into its design table, one design each, and ends.
 */
public class SchedulingBPEngine extends AbstractEngine
{
	private final FrontierBatchLog log;
	private int lastRequestedId;
	private volatile boolean killed;

	public SchedulingBPEngine(WorkflowGeometry geometry, FrontierBatchLog log, Hashtable<String, RSMPlugIn> rsmPlugIns,
		SessionContext context)
	{
		this.log = log;
	}

	@Override
	public void startEngine() throws Exception
	{
		markStart();
		for (int i = 0; i < FrontierDesignDB.doeDB.getDesignsCount() && !killed; i++)
		{
			FrontierDesignDB.designDB.addDesign(FrontierDesignDB.doeDB.getFrontierDesignAt(i));
			lastRequestedId = FrontierDesignDB.designDB.getLastID();
			log.addMessage("Design " + lastRequestedId);
		}
		fireEngineEnd(new EngineEndEvent(this, killed ? EngineEndEvent.EndType.ENGINE_STOPPED
			: EngineEndEvent.EndType.ENGINE_EXITED, null));
	}

	@Override
	public void killEngine()
	{
		killed = true;
	}

	@Override
	public void disposeEngine()
	{
	}

	@Override
	public void handleEngineEndEvent(EngineEndEvent event)
	{
	}

	@Override
	protected EngineInfo createEngineInfo()
	{
		return new EngineInfo(getClass().getSimpleName());
	}

	public int getSchedulerLastRequestedId()
	{
		return lastRequestedId;
	}

	public void setSchedulerLastRequestedId(int id)
	{
		lastRequestedId = id;
	}
}
