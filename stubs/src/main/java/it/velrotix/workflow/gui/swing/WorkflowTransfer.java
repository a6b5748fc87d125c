package it.velrotix.workflow.gui.swing;

import java.awt.Point;

/** Host stand-in: WorkflowTransfer of the workflow platform, an object dropped on a workflow canvas. */
public interface WorkflowTransfer
{
	/** JVM-local flavour carrying a WorkflowTransfer. */
	String MIME_TYPE = "application/x-java-jvm-local-objectref; class=it.velrotix.workflow.gui.swing.WorkflowTransfer";

	/** Applies the dropped object to the canvas at the drop location. */
	void performTransfer(WorkflowCanvas canvas, Point location);
}
