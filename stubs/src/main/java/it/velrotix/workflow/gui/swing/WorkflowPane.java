package it.velrotix.workflow.gui.swing;

/** Host stand-in: WorkflowPane of the workflow platform, the pane showing one workflow canvas. */
public class WorkflowPane
{
	private final WorkflowCanvas workflowCanvas;

	public WorkflowPane(WorkflowCanvas workflowCanvas)
	{
		this.workflowCanvas = workflowCanvas;
	}

	public WorkflowCanvas getWorkflowCanvas()
	{
		return workflowCanvas;
	}
}
