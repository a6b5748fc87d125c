package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

/** Host stand-in: DataOutputConnectorEditor of the workflow platform, the nodes on the data output connector (3), each naming its port. */
public class DataOutputConnectorEditor extends ConnectorEditor
{
	private static final long serialVersionUID = 1L;

	public DataOutputConnectorEditor()
	{
		super("Data outputs", 3, false);
	}

	@Override
	protected Property createAccessory(Node toNode)
	{
		return createNamePortAccessory(toNode);
	}

	/** Names the node's port after the accessory; updateModel calls it for each linked node. */
	@Override
	protected void saveAccessory(Property accessory, Node toNode)
	{
		updateNamePort(accessory, toNode);
	}
}
