package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Host stand-in: ConnectorEditor of the workflow platform, the panel listing the nodes linked to one connector of an
 * application node, each with its accessory property (such as the name of the port) when it has one.
 */
public abstract class ConnectorEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The label of the accessory naming a linked variable's port. */
	protected static final String VARIABLE_LABEL = "Variable";

	private int connector;
	private final boolean input;
	private final Category category;
	private final Map<Node, Property> accessories = new LinkedHashMap<Node, Property>();
	private ApplicationNode applicationNode;
	private Connector boundConnector;

	/** For an editor that is bound to a connector later, with {@link #setConnector}. */
	protected ConnectorEditor()
	{
		this(null, -1, true);
	}

	/**
	 * @param connector the connector's index on the application node
	 * @param input true for a connector whose nodes come in, false for one whose nodes go out
	 */
	protected ConnectorEditor(String title, int connector, boolean input)
	{
		super(new BorderLayout());
		this.connector = connector;
		this.input = input;
		category = new Category(title);
		CategoryTable table = new CategoryTable();
		table.addCategory(category);
		add(table, BorderLayout.CENTER);
	}

	public ApplicationNode getApplicationNode()
	{
		return applicationNode;
	}

	/** Binds the editor to a node; for an application node, as {@link #setApplicationNode(ApplicationNode)}. */
	public void setApplicationNode(Node node)
	{
		setApplicationNode((ApplicationNode) node);
	}

	/** Lists the nodes linked to the connector of this application node. */
	public void setApplicationNode(ApplicationNode applicationNode)
	{
		this.applicationNode = applicationNode;
		List<Property> shown = new ArrayList<Property>();
		for (Iterator<Property> it = category.properties(); it.hasNext();)
			shown.add(it.next());
		for (Property property : shown)
			category.removeProperty(property);
		accessories.clear();
		for (Node node : input ? applicationNode.getInNodes(applicationNode.getConnector(connector))
				: applicationNode.getOutNodes(applicationNode.getConnector(connector)))
		{
			Property accessory = createAccessory(node);
			if (accessory != null)
				accessories.put(node, accessory);
			else
			{
				StringPropertyImpl plain = new StringPropertyImpl("node", node.getName());
				plain.setEditable(false);
				accessory = plain;
			}
			category.addProperty(accessory);
		}
	}

	/**
	 * Lists the nodes linked to the connector (of any node), each with its accessory when it has one, under the
	 * category {@link #createCategory()} makes.
	 */
	public void setConnector(Connector connector)
	{
		boundConnector = connector;
		accessories.clear();
		Category listed = createCategory();
		for (Node node : connector.isInput() ? connector.getNode().getInNodes(connector)
				: connector.getNode().getOutNodes(connector))
		{
			Property accessory = createAccessory(node);
			if (accessory != null)
			{
				accessories.put(node, accessory);
				listed.addProperty(accessory);
			}
		}
		CategoryTable table = new CategoryTable();
		table.addCategory(listed);
		removeAll();
		add(table, BorderLayout.CENTER);
		revalidate();
	}

	public Connector getConnector()
	{
		return boundConnector;
	}

	/** @return the category the nodes of the bound connector are listed under: one named after the connector */
	protected Category createCategory()
	{
		return new Category(boundConnector.getName());
	}

	/** Writes an accessory back for its node; the base writes nothing. */
	protected void saveAccessory(Property accessory, Node node)
	{
	}

	/** @return the node the editor works on (its application node) */
	public ApplicationNode getNode()
	{
		return applicationNode;
	}

	/** @return the property edited beside the linked node, or null for none; the base has none */
	protected Property createAccessory(Node node)
	{
		return null;
	}

	/** @return the linked nodes listed with an accessory, in order */
	public List<Node> getConnectedNodes()
	{
		return new ArrayList<Node>(accessories.keySet());
	}

	/** @return the accessory listed for the linked node, or null */
	public Property getAccessory(Node node)
	{
		return accessories.get(node);
	}

	/** @return the accessory properties, in the order of the linked nodes */
	public List<Property> getAccessories()
	{
		return new ArrayList<Property>(accessories.values());
	}

	/** Enables or disables the accessories (a disabled one is not edited), and repaints them. */
	public void setAccessoriesEnabled(boolean enabled)
	{
		for (Property accessory : accessories.values())
			accessory.setEnabled(enabled);
		repaint();
	}

	/** Writes the accessories back, each through {@link #saveAccessory}. */
	public void updateModel()
	{
		for (Map.Entry<Node, Property> entry : accessories.entrySet())
			saveAccessory(entry.getValue(), entry.getKey());
	}

	/** @return a property holding the name of the node's port on the connector (by default the node's name) */
	protected Property createNamePortAccessory(Node node)
	{
		Port port = applicationNode.getPort(connector, node.getIdObj());
		StringPropertyImpl name = new StringPropertyImpl("name", node.getName());
		name.setValue(port instanceof NamePort ? ((NamePort) port).getName() : defaultPortName(node));
		return name;
	}

	/** @return the port name of a node that has no port yet */
	protected String defaultPortName(Node node)
	{
		return node.getName();
	}

	/**
	 * Gives each linked node with an accessory a port on the connector named by it, carrying the data class of the
	 * port it had, else of the data node.
	 */
	protected void updateNamePorts()
	{
		for (Map.Entry<Node, Property> entry : accessories.entrySet())
			updateNamePort(entry.getValue(), entry.getKey());
	}

	/** Gives the linked node a port on the connector named by its accessory (see {@link #updateNamePorts()}). */
	protected void updateNamePort(Property accessory, Node node)
	{
		Object id = node.getIdObj();
		Port port = applicationNode.getPort(connector, id);
		Class<?> dataClass = port != null ? port.getDataClass()
				: node instanceof DataNode ? ((DataNode) node).getDataType() : Object.class;
		applicationNode.setPort(connector, id, new NamePort(dataClass, accessory.getValueAsText()));
	}
}
