package it.velrotix.procint.workflow;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: ConditionalExitApplicationNode, an application node whose failure may end the workflow; no extra state here. */
public abstract class ConditionalExitApplicationNode extends GridApplicationNode
{
	protected ConditionalExitApplicationNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, type, x, y);
	}

	protected ConditionalExitApplicationNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
	}
}
