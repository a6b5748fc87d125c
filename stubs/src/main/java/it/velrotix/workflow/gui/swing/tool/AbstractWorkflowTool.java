package it.velrotix.workflow.gui.swing.tool;

import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.WorkflowPane;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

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

	/** Acts on a mouse button released over the pane; a tool that acts on it overrides this. */
	public void processMouseReleased(WorkflowPane workflowPane, MouseEvent evt)
	{
	}

	/** A left click at the point of the editor's top-level workflow: the button released there. */
	@Override
	public void doClick(Point2D point)
	{
		WorkflowCanvas canvas = new WorkflowCanvas(workflowEditor.getWorkflowModel(), 0);
		processMouseReleased(new WorkflowPane(canvas), new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
			InputEvent.BUTTON1_DOWN_MASK, (int) point.getX(), (int) point.getY(), 1, false, MouseEvent.BUTTON1));
	}
}
