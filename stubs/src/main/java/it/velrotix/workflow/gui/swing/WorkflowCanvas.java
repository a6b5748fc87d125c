package it.velrotix.workflow.gui.swing;

/** Host stand-in: WorkflowCanvas of the workflow platform, with only the members the plug-ins call. */
public class WorkflowCanvas
{
}
