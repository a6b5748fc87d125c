package it.velrotix.workflow;

import it.velrotix.util.IOUtils;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: the common part of the host's nodes: geometry, id, name, description, position
 * and connectors, read from and written to a NODE element.
 */
public abstract class AbstractNode implements Node
{
	/** Names of the four connectors. */
	public static final String PROCESS_INPUT_LABEL = "Process input";
	public static final String DATA_INPUT_LABEL = "Data input";
	public static final String PROCESS_OUTPUT_LABEL = "Process output";
	public static final String DATA_OUTPUT_LABEL = "Data output";

	/** The geometry holding the node. */
	protected final WorkflowGeometry workflowGeometry;
	private final int id;
	private String name;
	private String description = "";
	private int x;
	private int y;
	private int orientation;
	private boolean flipped;
	private int labelPosition;
	private final Connector[] connectors = new Connector[4];
	private Color background;
	private Color foreground;
	private int borderWidth;
	private File tempDir;
	/** The main input connector (0), or null when the node has none. */
	protected Connector mainInputConnector;

	/**
	 * A new node with a new id, named prefix + id.
	 * @param connectorIndexes the connectors it has (0 main input, 1 data input, 2 main output, 3 data output)
	 */
	protected AbstractNode(WorkflowGeometry geometry, String prefix, int x, int y, int... connectorIndexes)
	{
		this.workflowGeometry = geometry;
		this.id = geometry.newNodeId();
		this.name = prefix + id;
		this.x = x;
		this.y = y;
		createConnectors(connectorIndexes);
	}

	/** A node read from the NODE element that {@link #toXMLElement()} writes. */
	protected AbstractNode(WorkflowGeometry geometry, XMLElement xml, int... connectorIndexes)
	{
		this.workflowGeometry = geometry;
		this.id = xml.getIntAttribute("id", 0);
		this.name = Node.getNodeNameFromXML(xml);
		this.description = xml.getStringAttribute("description", "");
		this.x = xml.getIntAttribute("x", 0);
		this.y = xml.getIntAttribute("y", 0);
		this.orientation = xml.getIntAttribute("orientation", 0);
		this.flipped = xml.getBooleanAttribute("flipped", false);
		this.labelPosition = xml.getIntAttribute("labelposition", 0);
		createConnectors(connectorIndexes);
	}

	private void createConnectors(int[] indexes)
	{
		for (int index : indexes)
		{
			connectors[index] = index == 0 ? createMainInputConnector() : index == 1 ? createOtherInputConnector()
				: index == 2 ? createMainOutputConnector() : createOtherOutputConnector();
		}
		mainInputConnector = connectors[0];
	}

	/** Hooks making the node's connectors, called by the constructor; null for a connector the node lacks. */
	protected Connector createMainInputConnector()
	{
		return new Connector(this, true, 0, 0, Integer.MAX_VALUE, PROCESS_INPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
	}

	protected Connector createOtherInputConnector()
	{
		return new Connector(this, true, 1, 0, Integer.MAX_VALUE, DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}

	protected Connector createMainOutputConnector()
	{
		return new Connector(this, false, 2, 0, Integer.MAX_VALUE, PROCESS_OUTPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
	}

	protected Connector createOtherOutputConnector()
	{
		return new Connector(this, false, 3, 0, Integer.MAX_VALUE, DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(DefaultWorkflowGeometry.NODE_TAG);
		xml.setStringAttribute("type", getClass().getName());
		xml.setIntAttribute("id", id);
		xml.setStringAttribute("name", name);
		xml.setStringAttribute("description", description);
		xml.setIntAttribute("x", x);
		xml.setIntAttribute("y", y);
		xml.setIntAttribute("orientation", orientation);
		xml.setBooleanAttribute("flipped", flipped);
		xml.setIntAttribute("labelposition", labelPosition);
		return xml;
	}

	/** Nodes are ordered by id. */
	@Override
	public int compareTo(Node other)
	{
		return Integer.compare(id, (Integer) other.getIdObj());
	}

	/** @return the id, an Integer */
	@Override
	public Integer getIdObj()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Renames the node; its folder workflow/nodes/&lt;name&gt; follows the new name.
	 * @throws WorkflowModelVetoException if the name is empty or another node of the workflow has it
	 */
	@Override
	public void setName(String name) throws WorkflowModelVetoException
	{
		if (name == null || name.isEmpty())
		{
			throw new WorkflowModelVetoException(WorkflowUtils.getString("node.name.is.empty"));
		}
		Node other = workflowGeometry.getNodeFromName(name);
		if (other != null && other != this)
		{
			throw new WorkflowModelVetoException(WorkflowUtils.getString("node.name.is.already.used") + ": " + name);
		}
		File oldDir = getUsrDataDir();
		this.name = name;
		if (oldDir.exists() && !oldDir.equals(getUsrDataDir()))
		{
			oldDir.renameTo(getUsrDataDir());
		}
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public int getX()
	{
		return x;
	}

	@Override
	public int getY()
	{
		return y;
	}

	@Override
	public void setX(int x)
	{
		this.x = x;
	}

	@Override
	public void setY(int y)
	{
		this.y = y;
	}

	@Override
	public void setOrientation(int orientation, boolean flipped)
	{
		this.orientation = orientation;
		this.flipped = flipped;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color background)
	{
		this.background = background;
	}

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}

	public int getBorderWidth()
	{
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
	}

	@Override
	public void setLabelPosition(int labelPosition)
	{
		this.labelPosition = labelPosition;
	}

	@Override
	public boolean isStartNode()
	{
		return false;
	}

	/** @return the connector, or null when the node has none with that index */
	@Override
	public Connector getConnector(int index)
	{
		return connectors[index];
	}

	@Override
	public Connector getMainInputConnector()
	{
		return connectors[0];
	}

	public Connector getOtherInputConnector()
	{
		return connectors[1];
	}

	@Override
	public Connector getMainOutputConnector()
	{
		return connectors[2];
	}

	public Connector getOtherOutputConnector()
	{
		return connectors[3];
	}

	/** @return the edges ending at connector index */
	public ArrayList<Edge> getInEdges(int index)
	{
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : workflowGeometry.getEdges())
		{
			if (edge.to == connectors[index])
			{
				result.add(edge);
			}
		}
		return result;
	}

	/** The node's edges are the geometry's: an edge not yet in it is added there. */
	@Override
	public void addInEdge(Edge edge)
	{
		if (!workflowGeometry.getEdges().contains(edge))
		{
			workflowGeometry.getEdges().add(edge);
		}
	}

	@Override
	public void addOutEdge(Edge edge)
	{
		addInEdge(edge);
	}

	/** @return the edges starting at connector index */
	public ArrayList<Edge> getOutEdges(int index)
	{
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : workflowGeometry.getEdges())
		{
			if (edge.from == connectors[index])
			{
				result.add(edge);
			}
		}
		return result;
	}

	/** @return how many edges start at connector index */
	public int numberOfOutEdges(int index)
	{
		return getOutEdges(index).size();
	}

	/** @return how many edges start at any connector of the node */
	public int numberOfOutEdges()
	{
		return getOutEdges().size();
	}

	/** @return how many edges end at any connector of the node */
	public int numberOfInEdges()
	{
		return getInNodes().size();
	}

	/** @return the nodes that edges from any connector of the node end at */
	@Override
	public ArrayList<Node> getOutNodes()
	{
		ArrayList<Node> result = new ArrayList<Node>();
		for (Edge edge : getOutEdges())
		{
			result.add(edge.to.node);
		}
		return result;
	}

	/** @return the nodes whose edges end at any connector of the node */
	@Override
	public ArrayList<Node> getInNodes()
	{
		ArrayList<Node> result = new ArrayList<Node>();
		for (Edge edge : workflowGeometry.getEdges())
		{
			if (edge.to.node == this)
			{
				result.add(edge.from.node);
			}
		}
		return result;
	}

	/** @return the edges starting at any connector of the node */
	@Override
	public ArrayList<Edge> getOutEdges()
	{
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : workflowGeometry.getEdges())
		{
			if (edge.from.node == this)
			{
				result.add(edge);
			}
		}
		return result;
	}

	/** @return the nodes whose edges end at the connector */
	@Override
	public ArrayList<Node> getInNodes(Connector connector)
	{
		ArrayList<Node> result = new ArrayList<Node>();
		for (Edge edge : getInEdges(connector.index))
		{
			result.add(edge.from.node);
		}
		return result;
	}

	/** @return the nodes that edges from the connector end at */
	@Override
	public ArrayList<Node> getOutNodes(Connector connector)
	{
		ArrayList<Node> result = new ArrayList<Node>();
		for (Edge edge : getOutEdges(connector.index))
		{
			result.add(edge.to.node);
		}
		return result;
	}

	/** @return the icon of that size; the host's own nodes have a blank one */
	@Override
	public ImageIcon getIcon(int size)
	{
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	@Override
	public ImageIcon getSmallIcon()
	{
		return getIcon(16);
	}

	@Override
	public WorkflowGeometry getWorkflowGeometry()
	{
		return workflowGeometry;
	}

	public WorkflowModel getWorkflowModel()
	{
		return workflowGeometry.getWorkflowModel();
	}

	/** @return the manager the geometry's library has for this node's class */
	@Override
	public NodeManager getNodeManager()
	{
		return workflowGeometry.getNodeLibrary().getNodeManager(getClass());
	}

	/** @return workflow/nodes/&lt;name&gt; below the workflow directory: the node's own files */
	@Override
	public File getUsrDataDir()
	{
		return new File(workflowGeometry.getTempDir(), "workflow" + File.separator + "nodes" + File.separator + name);
	}

	/** @return the node's own directory (the data directory, where older versions kept their files) */
	public File getNodeDir()
	{
		return getUsrDataDir();
	}

	/** @return the node's own directory for temporary files, made in the Java temp directory when first asked for */
	public File getTempDir()
	{
		if (tempDir == null)
		{
			tempDir = IOUtils.createTempDir(null, name.replaceAll("[^\\w.-]", "_"), false);
		}
		return tempDir;
	}

	/** @return the resolver of this node's file URIs */
	@Override
	public NodeFileURIHandler getUriHandler()
	{
		return new NodeFileURIHandler(this);
	}

	/** @return whether the node takes the data of that node on the connector; by default it takes any */
	public boolean acceptData(Connector connector, Node node)
	{
		return true;
	}

	/** Checks the settings, adding what is wrong to the validator; the base node has nothing to check. */
	@Override
	public void validate(LogicValidator validator)
	{
	}

	/** Tells the node its settings changed; this stand-in keeps no validation state to drop. */
	public void invalidate()
	{
	}

	/**
	 * Tells the workflow the node changed (eventType from {@link WorkflowModelEvent#getEventType()}); this stand-in's
	 * model has no listeners, so the node is only invalidated.
	 */
	public void nodeChanged(int eventType)
	{
		invalidate();
	}
}
