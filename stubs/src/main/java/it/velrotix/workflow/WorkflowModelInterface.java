package it.velrotix.workflow;

/** Host stand-in: WorkflowModelInterface, the changes one makes to a workflow geometry. */
public interface WorkflowModelInterface
{
	WorkflowGeometry getWorkflowGeometry();

	void addNode(Node node) throws WorkflowModelVetoException;

	void addEdge(Connector from, Connector to) throws WorkflowModelVetoException;

	void removeEdge(Edge edge, boolean undoable, boolean notify) throws WorkflowModelVetoException;
}
