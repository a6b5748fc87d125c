package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

/** Host stand-in: DataInputConnectorEditor of the workflow platform, the nodes on the data input connector (1), each naming its port. */
public class DataInputConnectorEditor extends ConnectorEditor
{
	private static final long serialVersionUID = 1L;

	public DataInputConnectorEditor()
	{
		super("Data inputs", 1, true);
	}

	@Override
	protected Property createAccessory(Node fromNode)
	{
		return createNamePortAccessory(fromNode);
	}

	/** Names the node's port after the accessory; updateModel calls it for each linked node. */
	@Override
	protected void saveAccessory(Property accessory, Node fromNode)
	{
		updateNamePort(accessory, fromNode);
	}
}
