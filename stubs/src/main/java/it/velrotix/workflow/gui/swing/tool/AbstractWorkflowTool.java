package it.velrotix.workflow.gui.swing.tool;

import it.velrotix.workflow.gui.swing.WorkflowEditor;

import javax.swing.Icon;

/** Host stand-in: AbstractWorkflowTool of the workflow platform, a toolbar tool of one workflow editor. */
public abstract class AbstractWorkflowTool implements WorkflowTool
{
	protected final WorkflowEditor workflowEditor;
	/** Toolbar icon and name of the tool. */
	protected final Icon icon;
	protected final String name;

	public AbstractWorkflowTool(WorkflowEditor workflowEditor, Icon icon, String name)
	{
		this.workflowEditor = workflowEditor;
		this.icon = icon;
		this.name = name;
	}

	public WorkflowEditor getWorkflowEditor()
	{
		return workflowEditor;
	}
}
