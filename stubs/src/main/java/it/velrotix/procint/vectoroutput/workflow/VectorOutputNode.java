package it.velrotix.procint.vectoroutput.workflow;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.OutputInterface;

import nanoxml.XMLElement;

/** Host stand-in: VectorOutputNode, a data node an application node writes a vector into through its main input connector (0). */
public class VectorOutputNode extends DataNode implements OutputInterface
{
	public VectorOutputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0);
	}

	/** @return the number of items of its vector: the size set, or the length of the value it holds */
	public int getSize()
	{
		Integer size = getDimensionSize(0);
		return size != null ? size : getValue() == null ? 0 : ((double[]) getValue()).length;
	}
}
