package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Connector;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Host stand-in: ConnectedNodesProperties, the table of the nodes that a node's main input (side 0) or main output
 * (side 1) can be joined to, each with a check box telling whether an edge joins them. updateModel adds the checked
 * edges to the workflow and removes the unchecked ones.
 */
public class ConnectedNodesProperties
{
	private final Node node;
	private final boolean input;
	private final List<Node> nodes = new ArrayList<Node>();
	private final List<Boolean> connected = new ArrayList<Boolean>();

	/** @param side 0 for the nodes before the node, 1 for the nodes after it */
	public ConnectedNodesProperties(int side, Node node)
	{
		this.node = node;
		this.input = side == 0;
		if (node.getConnector(input ? 0 : 2) == null)
			return;
		for (Node other : node.getWorkflowGeometry().getNodes())
		{
			if (other != node && other.getConnector(input ? 2 : 0) != null)
			{
				nodes.add(other);
				connected.add(getEdge(other) != null);
			}
		}
	}

	private Connector from(Node other)
	{
		return input ? other.getConnector(2) : node.getConnector(2);
	}

	private Connector to(Node other)
	{
		return input ? node.getConnector(0) : other.getConnector(0);
	}

	private Edge getEdge(Node other)
	{
		return node.getWorkflowGeometry().getEdge(from(other), to(other));
	}

	/**
	 * @return the properties shown beside the check boxes, by node name: this stand-in's table shows
	 *         a check box and a name only, so there are none
	 */
	public java.util.Map<String, it.velrotix.util.props.Property> getAccessories()
	{
		return new java.util.HashMap<String, it.velrotix.util.props.Property>();
	}

	/** @return a table: a check box and the name of each node */
	public JComponent getComponent()
	{
		return new JTable(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			public int getRowCount()
			{
				return nodes.size();
			}

			public int getColumnCount()
			{
				return 2;
			}

			@Override
			public Class<?> getColumnClass(int column)
			{
				return column == 0 ? Boolean.class : String.class;
			}

			@Override
			public String getColumnName(int column)
			{
				return column == 0 ? "Connected" : "Node";
			}

			public Object getValueAt(int row, int column)
			{
				return column == 0 ? connected.get(row) : nodes.get(row).getName();
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return column == 0;
			}

			@Override
			public void setValueAt(Object value, int row, int column)
			{
				connected.set(row, (Boolean) value);
			}
		});
	}

	/** Joins the node to each checked node and parts it from each unchecked one. */
	public void updateModel() throws WorkflowModelVetoException
	{
		WorkflowGeometry geometry = node.getWorkflowGeometry();
		for (int i = 0; i < nodes.size(); i++)
		{
			Edge edge = getEdge(nodes.get(i));
			if (connected.get(i) && edge == null)
				geometry.getWorkflowModel().addEdge(from(nodes.get(i)), to(nodes.get(i)));
			else if (!connected.get(i) && edge != null)
				geometry.getWorkflowModel().removeEdge(edge, true, true);
		}
	}
}
