package it.velrotix.procint.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/** Host stand-in: ParametricNode, a data node that may hold a design database. */
public abstract class ParametricNode extends DataNode
{
	private FrontierDesignDB designDb;

	protected ParametricNode(WorkflowGeometry geometry, String prefix, int x, int y, int... connectorIndexes)
	{
		super(geometry, prefix, x, y, connectorIndexes);
	}

	protected ParametricNode(WorkflowGeometry geometry, XMLElement xml, int... connectorIndexes)
	{
		super(geometry, xml, connectorIndexes);
	}

	public void setFrontierDesignDb(FrontierDesignDB designDb)
	{
		this.designDb = designDb;
	}
}
