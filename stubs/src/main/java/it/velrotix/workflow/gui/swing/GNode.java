package it.velrotix.workflow.gui.swing;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;

import javax.swing.JLabel;

/** Host stand-in: GNode of the workflow platform, the figure of a node in a workflow: its icon and name. */
public class GNode extends JLabel
{
	private static final long serialVersionUID = 1L;

	private final Node node;
	private final WorkflowModel workflowModel;

	/** @param workflowModel the model of the workflow holding the node */
	public GNode(Node node, WorkflowModel workflowModel)
	{
		this.node = node;
		this.workflowModel = workflowModel;
		updateGNodeSize();
	}

	public Node getNode()
	{
		return node;
	}

	public WorkflowModel getWorkflowModel()
	{
		return workflowModel;
	}

	/** Redraws the node after its connectors changed: its icon, name and size. */
	public void updateGNodeConnectors()
	{
		updateGNodeSize();
		repaint();
	}

	/** Shows the node's current icon and name and takes the size they need. */
	public void updateGNodeSize()
	{
		setIcon(node.getIcon(24));
		setText(node.getName());
		setSize(getPreferredSize());
	}
}
