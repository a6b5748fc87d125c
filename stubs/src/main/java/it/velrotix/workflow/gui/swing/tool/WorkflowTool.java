package it.velrotix.workflow.gui.swing.tool;

import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.geom.Point2D;

/** Host stand-in: WorkflowTool of the workflow platform, a tool of the workflow editor that acts where it is clicked. */
public interface WorkflowTool
{
	/** Does what a click of the tool at this point of the workflow does. */
	void doClick(Point2D point) throws WorkflowModelVetoException;
}
