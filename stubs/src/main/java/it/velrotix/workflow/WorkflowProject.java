package it.velrotix.workflow;

/** Host stand-in: WorkflowProject, the project a workflow editor has open; it may be open read-only. */
public class WorkflowProject
{
	private final boolean editable;

	public WorkflowProject(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return editable;
	}
}
