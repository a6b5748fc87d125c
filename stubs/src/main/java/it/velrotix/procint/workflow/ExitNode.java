package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: ExitNode, the end of a workflow: one main input connector (0). */
public class ExitNode extends AbstractNode
{
	public ExitNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, "Exit", x, y, 0);
	}

	public ExitNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0);
	}
}
