package it.velrotix.workflow;

/** Host stand-in: one connector of a node (0 main input, 1 data input, 2 main output, 3 data output); edges join two. */
public class Connector
{
	final Node node;
	final int index;

	Connector(Node node, int index)
	{
		this.node = node;
		this.index = index;
	}

	public Node getNode()
	{
		return node;
	}
}
