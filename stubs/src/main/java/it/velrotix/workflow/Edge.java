package it.velrotix.workflow;

import nanoxml.XMLElement;

/** Host stand-in: an edge of the workflow, from an output connector of one node to an input connector of another. */
public class Edge
{
	final Connector from;
	final Connector to;

	public Edge(Connector from, Connector to)
	{
		this.from = from;
		this.to = to;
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
