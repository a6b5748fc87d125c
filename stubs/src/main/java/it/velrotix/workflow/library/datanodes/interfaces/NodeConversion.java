package it.velrotix.workflow.library.datanodes.interfaces;

import it.velrotix.workflow.DefaultWorkflowGeometry;

/** Host stand-in: NodeConversion, what is left to convert of a node read from an old version. */
public interface NodeConversion
{
	/** Converts the node within the whole workflow read, adding nodes and edges through the conversion geometry. */
	void apply(DefaultWorkflowGeometry.WorkflowConversionGeometry workflowConversionGeometry);
}
