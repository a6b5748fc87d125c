package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.OutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;

import nanoxml.XMLElement;

/** Host stand-in: OutputParameterNode, a parametric node that receives a value through its main input connector (0). */
public class OutputParameterNode extends ParametricNode implements OutputInterface
{
	public OutputParameterNode(WorkflowGeometry geometry, int subsystem, int x, int y)
	{
		super(geometry, ParameterOutputInterface.PREFIX, subsystem, x, y);
	}

	public OutputParameterNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
	}
}
