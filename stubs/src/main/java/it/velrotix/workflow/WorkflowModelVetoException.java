package it.velrotix.workflow;

/** Host stand-in: WorkflowModelVetoException, the workflow model refusing a change. */
public class WorkflowModelVetoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WorkflowModelVetoException(String message)
	{
		super(message);
	}

	/** @param source what the refused change came from (may be null) */
	public WorkflowModelVetoException(String message, Object source)
	{
		super(message);
	}
}
