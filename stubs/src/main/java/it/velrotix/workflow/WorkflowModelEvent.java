package it.velrotix.workflow;

import java.util.concurrent.atomic.AtomicInteger;

/** Host stand-in: WorkflowModelEvent, a change of the workflow model; nodes get their own event types from it. */
public class WorkflowModelEvent
{
	private static final AtomicInteger TYPES = new AtomicInteger();

	/** @return a new event type, unlike any other */
	public static int getEventType()
	{
		return TYPES.incrementAndGet();
	}
}
