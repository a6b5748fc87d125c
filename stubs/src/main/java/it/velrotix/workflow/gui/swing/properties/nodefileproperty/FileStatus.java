package it.velrotix.workflow.gui.swing.properties.nodefileproperty;

/** Host stand-in: FileStatus, how a node file property keeps its file: where it is, or embedded in the workflow, or relative to the workflow directory. */
public enum FileStatus
{
	ABSOLUTE, EMBEDDED, RELATIVE
}
