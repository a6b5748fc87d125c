package it.velrotix.procint.engine;

import java.util.concurrent.ExecutorService;

/**
 * Host stand-in: AbstractEngine, an engine that may start other engines (its children) and hears
 * when each ends: a child's end event goes to {@link #handleEngineEndEvent} of its parent, on the
 * parent's event executor when it has one.
 */
public abstract class AbstractEngine
{
	private AbstractEngine parentEngine;
	private ExecutorService eventExecutor;
	private long startTime;

	public abstract void startEngine() throws Exception;

	public abstract void killEngine();

	public abstract void disposeEngine();

	/** Hears the end of a child engine. */
	public abstract void handleEngineEndEvent(EngineEndEvent event);

	protected abstract EngineInfo createEngineInfo();

	public void setParentEngine(AbstractEngine parentEngine)
	{
		this.parentEngine = parentEngine;
	}

	public AbstractEngine getParentEngine()
	{
		return parentEngine;
	}

	/** Sets where the end events of this engine's children are handled. */
	public void setEventExecutor(ExecutorService eventExecutor)
	{
		this.eventExecutor = eventExecutor;
	}

	/** @return the engine's id: the hexadecimal identity of the object */
	public String getID()
	{
		return Integer.toHexString(System.identityHashCode(this));
	}

	public ExecutorService getEventExecutor()
	{
		return eventExecutor;
	}

	/** @return when the run started (milliseconds since the epoch) */
	public long getStartTime()
	{
		return startTime;
	}

	/** @return the info of the engine, as the host's monitor shows it */
	public static EngineInfo createJobInfoTree(AbstractEngine engine)
	{
		return engine.createEngineInfo();
	}

	/** Notes the start time of a run. */
	protected void markStart()
	{
		startTime = System.currentTimeMillis();
	}

	/** @return the milliseconds since the run started */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	/** Tells the parent engine, if any, that this one ended. */
	protected void fireEngineEnd(final EngineEndEvent event)
	{
		final AbstractEngine parent = parentEngine;
		if (parent == null)
		{
			return;
		}
		if (parent.eventExecutor == null)
		{
			parent.handleEngineEndEvent(event);
		}
		else
		{
			parent.eventExecutor.execute(() -> parent.handleEngineEndEvent(event));
		}
	}
}
