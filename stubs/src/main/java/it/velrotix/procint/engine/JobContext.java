package it.velrotix.procint.engine;

/**
 * Host stand-in: JobContext, a job's place in a run: its parent context is the process (BPContext)
 * of the design the job runs for.
 */
public class JobContext
{
	private final BPContext parentContext;

	public JobContext(BPContext parentContext)
	{
		this.parentContext = parentContext;
	}

	/** @return the session the design's process runs in */
	public SessionContext getRootContext()
	{
		return parentContext.getSessionContext();
	}

	/** @return the context of the design's process */
	public BPContext getParentContext()
	{
		return parentContext;
	}
}
