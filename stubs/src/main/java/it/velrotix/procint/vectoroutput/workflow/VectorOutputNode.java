package it.velrotix.procint.vectoroutput.workflow;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: VectorOutputNode, a data node an application node writes a vector into through its main input connector (0). */
public class VectorOutputNode extends DataNode
{
	public VectorOutputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0);
	}
}
