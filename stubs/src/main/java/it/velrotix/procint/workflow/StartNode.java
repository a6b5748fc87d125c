package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: the scheduler node that starts a workflow: one main output connector (2). */
public class StartNode extends AbstractNode
{
	public StartNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, "Start", x, y, 2);
	}

	public StartNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 2);
	}

	@Override
	public boolean isStartNode()
	{
		return true;
	}
}
