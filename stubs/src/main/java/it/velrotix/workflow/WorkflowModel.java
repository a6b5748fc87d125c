package it.velrotix.workflow;

/** Host stand-in: WorkflowModel, which adds nodes and edges to its geometry and removes edges. */
public class WorkflowModel implements WorkflowModelInterface
{
	private final WorkflowGeometry geometry;

	public WorkflowModel(WorkflowGeometry geometry)
	{
		this.geometry = geometry;
	}

	@Override
	public WorkflowGeometry getWorkflowGeometry()
	{
		return geometry;
	}

	/** Tells the model's listeners that the node changed: the stand-in's model has none (the start saves the workflow itself). */
	public void fireNodeChanged(int eventType, Node node)
	{
	}

	/** @throws WorkflowModelVetoException if another node has the same name */
	@Override
	public void addNode(Node node) throws WorkflowModelVetoException
	{
		Node other = geometry.getNodeFromName(node.getName());
		if (other != null && other != node)
		{
			throw new WorkflowModelVetoException("A node named " + node.getName() + " exists already");
		}
		geometry.addNode(node);
	}

	@Override
	public void addEdge(Connector from, Connector to) throws WorkflowModelVetoException
	{
		geometry.getEdges().add(new Edge(from, to));
	}

	/** Removes the node and the edges joined to it. */
	public void removeNode(Node node) throws WorkflowModelVetoException
	{
		geometry.getEdges().removeIf(edge -> edge.from.node == node || edge.to.node == node);
		geometry.getNodes().remove(node);
	}

	/** Removes the edge; this stand-in keeps no undo history and has no listeners to notify. */
	@Override
	public void removeEdge(Edge edge, boolean undoable, boolean notify) throws WorkflowModelVetoException
	{
		geometry.getEdges().remove(edge);
	}
}
