package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;

import nanoxml.XMLElement;

/** Host stand-in: OutputNode, a data node an application node writes its value into through the main input connector (0). */
public class OutputNode extends DataNode implements ParameterOutputInterface
{
	public OutputNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, PREFIX, x, y, 0);
	}

	public OutputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0);
	}
}
