package it.velrotix.workflow;

/** Host stand-in: one connector of a node (0 main input, 1 data input, 2 main output, 3 data output); edges join two. */
public class Connector
{
	final Node node;
	final int index;

	private String name;

	Connector(Node node, int index)
	{
		this.node = node;
		this.index = index;
	}

	/**
	 * A connector a node makes itself (in its create...Connector hooks): in or out, its index, how many edges it
	 * takes (min, max), its name and the label shown on it, and whether it carries the process or data.
	 */
	public Connector(Node node, boolean input, int index, int min, int max, String name, String label, ConnectorType type)
	{
		this(node, index);
		this.name = name;
	}

	/**
	 * @return the numbers of a connector's signature, in order: the node's id and the connector's index
	 *         ("3.1"); the EDGE elements written here hold the index only ("1")
	 */
	public static int[] parseSignature(String signature)
	{
		return java.util.Arrays.stream(signature.trim().split("\\D+")).filter(s -> !s.isEmpty())
			.mapToInt(Integer::parseInt).toArray();
	}

	public String getName()
	{
		return name;
	}

	public Node getNode()
	{
		return node;
	}

	/** @return true for an input connector (0 or 1) */
	public boolean isInput()
	{
		return index < 2;
	}
}
