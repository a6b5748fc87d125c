package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;

import nanoxml.XMLElement;

/** Host stand-in: InputParameterNode, a parametric node that feeds its value through its main output connector (2). */
public class InputParameterNode extends ParametricNode
{
	public InputParameterNode(WorkflowGeometry geometry, int subsystem, int x, int y)
	{
		super(geometry, ParameterInputInterface.PREFIX, subsystem, x, y);
	}

	public InputParameterNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
	}

	/** @return the value the node holds in the running design: its value */
	public Object getRuntimeValue()
	{
		return getValue();
	}

	/** @return the value the node holds when no design sets it: its value */
	public Object getDefaultValue()
	{
		return getValue();
	}
}
