package it.velrotix.workflow.gui.swing;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.ConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Host stand-in: NodeConnectorsTreeModel of the workflow platform, a tree of the names given to the node's data inputs
 * and data outputs in their connector editors.
 */
public class NodeConnectorsTreeModel extends DefaultTreeModel
{
	private static final long serialVersionUID = 1L;

	public NodeConnectorsTreeModel(DataInputConnectorEditor inputs, DataOutputConnectorEditor outputs)
	{
		super(new DefaultMutableTreeNode("Variables"), true);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
		root.add(branch("Inputs", inputs));
		root.add(branch("Outputs", outputs));
	}

	/** @return the value of the node when it is a data node, else null */
	protected Object getInputNodeValue(Node node)
	{
		return node instanceof DataNode ? ((DataNode) node).getValue() : null;
	}

	private static DefaultMutableTreeNode branch(String label, ConnectorEditor editor)
	{
		DefaultMutableTreeNode branch = new DefaultMutableTreeNode(label);
		if (editor != null)
			for (Property accessory : editor.getAccessories())
				branch.add(new DefaultMutableTreeNode(accessory.getValueAsText(), false));
		return branch;
	}
}
