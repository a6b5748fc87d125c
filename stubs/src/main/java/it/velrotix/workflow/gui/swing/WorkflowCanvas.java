package it.velrotix.workflow.gui.swing;

import it.velrotix.workflow.WorkflowModel;

import java.awt.geom.Point2D;

import javax.swing.JPanel;

/** Host stand-in: WorkflowCanvas of the workflow platform, the view of one workflow model at one subsystem. */
public class WorkflowCanvas extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final WorkflowModel workflowModel;
	private final Integer subsystemId;

	/** @param subsystemId the subsystem (workflow level) the canvas shows */
	public WorkflowCanvas(WorkflowModel workflowModel, Integer subsystemId)
	{
		this.workflowModel = workflowModel;
		this.subsystemId = subsystemId;
	}

	public WorkflowModel getWorkflowModel()
	{
		return workflowModel;
	}

	public Integer getSubsystemId()
	{
		return subsystemId;
	}

	/** Unselects the selected nodes; this stand-in canvas has no selection, so there is none to clear. */
	public void clearSelection()
	{
	}

	/** @return the workflow point under a point of the component; this stand-in canvas is neither zoomed nor scrolled */
	public Point2D toCanvasPoint2D(Point2D componentPoint)
	{
		return new Point2D.Double(componentPoint.getX(), componentPoint.getY());
	}
}
