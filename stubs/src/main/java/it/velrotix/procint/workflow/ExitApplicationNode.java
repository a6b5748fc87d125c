package it.velrotix.procint.workflow;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: ExitApplicationNode, an application node that goes on at its exit or at its exception; no extra state here. */
public abstract class ExitApplicationNode extends GridApplicationNode
{
	protected ExitApplicationNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, type, x, y);
	}

	protected ExitApplicationNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
	}

	/** @return the port the node's job ends on when it succeeds */
	public Port getExitPort()
	{
		return Port.EXIT_PORT;
	}

	/** @return the port the node's job ends on when it fails */
	public Port getExceptionPort()
	{
		return Port.EXCEPTION_PORT;
	}
}
