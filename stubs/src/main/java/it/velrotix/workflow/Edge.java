package it.velrotix.workflow;

import nanoxml.XMLElement;

/** Host stand-in: an edge of the workflow, from an output connector of one node to an input connector of another. */
public class Edge
{
	final Connector from;
	final Connector to;

	private double edgeWidth = 1;
	private java.awt.Color edgeColor;

	public Edge(Connector from, Connector to)
	{
		this.from = from;
		this.to = to;
	}

	/** An edge of that geometry, which holds the two connectors' nodes. */
	public Edge(WorkflowGeometry geometry, Connector from, Connector to)
	{
		this(from, to);
	}

	/** @param edgeWidth the width the edge is drawn with */
	public void setEdgeWidth(double edgeWidth)
	{
		this.edgeWidth = edgeWidth;
	}

	/** @param edgeColor the colour the edge is drawn in (the host marks edges a conversion adds) */
	public void setEdgeColor(java.awt.Color edgeColor)
	{
		this.edgeColor = edgeColor;
	}

	public Node getOriginalFromNode()
	{
		return from.node;
	}

	public Node getOriginalToNode()
	{
		return to.node;
	}

	/** @return &lt;EDGE from="id" fromconnector="i" to="id" toconnector="j"/&gt; */
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(DefaultWorkflowGeometry.EDGE_TAG);
		xml.setAttribute("from", from.node.getIdObj());
		xml.setIntAttribute("fromconnector", from.index);
		xml.setAttribute("to", to.node.getIdObj());
		xml.setIntAttribute("toconnector", to.index);
		return xml;
	}
}
