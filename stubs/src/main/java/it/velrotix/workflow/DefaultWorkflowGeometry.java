package it.velrotix.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfigurator;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfiguratorNode;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.library.datanodes.interfaces.ConversionDelegateNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: DefaultWorkflowGeometry, the nodes and edges of one workflow. Its XML form, which
 * is the workflow file:
 * <pre>
 * &lt;GEOMETRY&gt;
 *   &lt;!-- a design table of the project, read from a CSV file (see FrontierDesignDB.read) --&gt;
 *   &lt;DESIGN_TABLE name="Runs" file="start/workflows/runs.csv"/&gt;
 *   &lt;!-- an RSM of the project's design space, read from its .rsm file (see RSMUtils.read) --&gt;
 *   &lt;RSM file="start/workflows/rsm-cost.rsm"/&gt;
 *   &lt;NODE type="node class" id="1" name="Sh1" description="" x="200" y="100" orientation="0"
 *       flipped="false" labelposition="0" (and what the node class writes) specification="4.2"&gt;
 *     &lt;!-- application nodes: the ports of the data node nodeid on connector 1 (input) or 3 (output) --&gt;
 *     &lt;PORT_MAPPING connector="1" nodeid="2"&gt;
 *       &lt;PORT classname="it.velrotix.workflow.NamePort" dataclassname="java.lang.Double" name="X"/&gt;
 *     &lt;/PORT_MAPPING&gt;
 *   &lt;/NODE&gt;
 *   &lt;!-- data nodes: the class of their data and, for input nodes, a value --&gt;
 *   &lt;NODE type="it.velrotix.procint.workflow.InputNode" id="2" name="X" datatype="java.lang.Double" value="2.5" .../&gt;
 *   &lt;EDGE from="2" fromconnector="2" to="1" toconnector="1"/&gt;
 * &lt;/GEOMETRY&gt;
 * </pre>
 */
public class DefaultWorkflowGeometry implements WorkflowGeometry
{
	public static final String GEOMETRY_TAG = "GEOMETRY";
	public static final String NODE_TAG = "NODE";
	/** The version of the node formats that this host writes: later than every version the node managers convert. */
	public static final String SPECIFICATION = "4.2";
	public static final String EDGE_TAG = "EDGE";
	public static final String DESIGN_TABLE_TAG = "DESIGN_TABLE";
	public static final String RSM_TAG = "RSM";

	private final WorkflowModel model;
	private final NodeLibrary library;
	private final List<Node> nodes = new ArrayList<Node>();
	private final List<Edge> edges = new ArrayList<Edge>();
	/** The design tables and RSMs the workflow names, written back as read. */
	private final List<XMLElement> designTables = new ArrayList<XMLElement>();
	private int lastId;
	private File tempDir;
	private ConversionTable conversionTable;

	/**
	 * @param model the model that changes this geometry; null makes one
	 */
	public DefaultWorkflowGeometry(WorkflowModel model, NodeLibrary library)
	{
		this.model = model == null ? new WorkflowModel(this) : model;
		this.library = library;
	}

	/**
	 * A legal name starts with a letter and has only letters, digits and underscores.
	 * @throws IllegalArgumentException if the name is not legal
	 */
	public static void checkNameIsLegal(String name)
	{
		if (name == null || !name.matches("\\p{L}[\\p{L}\\p{Nd}_]*"))
		{
			throw new IllegalArgumentException("Illegal node name: " + name);
		}
	}

	@Override
	public NodeLibrary getNodeLibrary()
	{
		return library;
	}

	@Override
	public WorkflowModel getWorkflowModel()
	{
		return model;
	}

	@Override
	public List<Node> getNodes()
	{
		return nodes;
	}

	@Override
	public List<Edge> getEdges()
	{
		return edges;
	}

	@Override
	public Node getNode(Object id)
	{
		for (Node node : nodes)
		{
			if (node.getIdObj().equals(id))
			{
				return node;
			}
		}
		return null;
	}

	@Override
	public Node getNodeFromName(String name)
	{
		for (Node node : nodes)
		{
			if (node.getName().equals(name))
			{
				return node;
			}
		}
		return null;
	}

	@Override
	public Edge getEdge(Connector from, Connector to)
	{
		for (Edge edge : edges)
		{
			if (edge.from == from && edge.to == to)
			{
				return edge;
			}
		}
		return null;
	}

	@Override
	public int newNodeId()
	{
		return ++lastId;
	}

	@Override
	public void addNode(Node node)
	{
		// a node that runs a workflow of its own gets the context of this one, as the host hands it
		if (node instanceof WorkflowContextConfiguratorNode && ((WorkflowContextConfiguratorNode) node).getWorkflowContextConfigurator() == null)
		{
			((WorkflowContextConfiguratorNode) node).setWorkflowContextConfigurator(new WorkflowContextConfigurator(this));
		}
		// a node that reaches a SOMO server gets the user's sign-in to it
		if (node instanceof SomoConnectionManagerConfigurableNode && ((SomoConnectionManagerConfigurableNode) node).getSomoConnectionManager() == null)
		{
			((SomoConnectionManagerConfigurableNode) node).setSomoConnectionManager(SomoConnectionManager.forWorkflow(tempDir));
		}
		nodes.add(node);
		lastId = Math.max(lastId, (Integer) node.getIdObj());
	}

	@Override
	public File getTempDir()
	{
		return tempDir;
	}

	@Override
	public void setTempDir(File dir)
	{
		tempDir = dir;
	}

	@Override
	public void parseGeometryElement(XMLElement geometryXML, Collection<Exception> errors) throws Exception
	{
		XMLGeometry xmlGeometry = new XMLGeometry(geometryXML);
		for (XMLElement tableXML : geometryXML.getChildrenByTagName(DESIGN_TABLE_TAG))
		{
			FrontierDesignDB.read(tableXML.getStringAttribute("name"), new File(tableXML.getStringAttribute("file")));
			designTables.add(tableXML);
		}
		for (XMLElement rsmXML : geometryXML.getChildrenByTagName(RSM_TAG))
		{
			RSMUtils.read(new File(rsmXML.getStringAttribute("file")));
			designTables.add(rsmXML);
		}
		for (XMLElement nodeXML : geometryXML.getChildrenByTagName(NODE_TAG))
		{
			try
			{
				NodeManager manager = library.getNodeManager(geometryXML, nodeXML);
				if (manager == null)
				{
					throw new IllegalArgumentException("No node manager reads node " + Node.getNodeNameFromXML(nodeXML)
						+ " of type " + nodeXML.getStringAttribute("type"));
				}
				addNode(manager.readNode(xmlGeometry, this, nodeXML));
			}
			catch (Exception ex)
			{
				if (errors == null)
				{
					throw ex;
				}
				errors.add(ex);
			}
		}
		for (XMLElement edgeXML : geometryXML.getChildrenByTagName(EDGE_TAG))
		{
			Node from = getNode(edgeXML.getIntAttribute("from", 0));
			Node to = getNode(edgeXML.getIntAttribute("to", 0));
			if (from == null || to == null)
			{
				throw new IllegalArgumentException("Edge to or from a missing node: " + edgeXML);
			}
			edges.add(new Edge(from.getConnector(edgeXML.getIntAttribute("fromconnector", 2)),
				to.getConnector(edgeXML.getIntAttribute("toconnector", 0))));
		}
		// nodes read from an old version finish their conversion once the whole workflow is read
		for (Node node : new ArrayList<Node>(nodes))
		{
			if (node instanceof ConversionDelegateNode && ((ConversionDelegateNode) node).getNodeConversion() != null)
			{
				((ConversionDelegateNode) node).getNodeConversion().apply(new WorkflowConversionGeometry());
			}
		}
	}

	/** The geometry as a node read from an old version converts it: it adds the nodes and edges the conversion makes. */
	public class WorkflowConversionGeometry
	{
		public void putNode(Node node)
		{
			addNode(node);
		}

		public void putEdge(Edge edge)
		{
			if (!edges.contains(edge))
			{
				edges.add(edge);
			}
		}

		/** Tells the user of a node the conversion added; the host lists them in a panel, this stand-in logs them. */
		public void addNodeToConversionInfoPanel(Node node)
		{
			java.util.logging.Logger.getLogger(DefaultWorkflowGeometry.class.getName()).info("Converted: added " + node.getName());
		}
	}

	@Override
	public ConversionTable getConversionTable()
	{
		return conversionTable;
	}

	/** Sets the new ids of the nodes read next (as when a workflow is pasted into another); null to keep their ids. */
	public void setConversionTable(ConversionTable conversionTable)
	{
		this.conversionTable = conversionTable;
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(GEOMETRY_TAG);
		for (XMLElement tableXML : designTables)
		{
			xml.addChild(tableXML);
		}
		for (Node node : nodes)
		{
			// the version of the node formats written here, which the node managers read back (specificationFromNode)
			XMLElement nodeXML = node.toXMLElement();
			nodeXML.setStringAttribute("specification", SPECIFICATION);
			xml.addChild(nodeXML);
		}
		for (Edge edge : edges)
		{
			xml.addChild(edge.toXMLElement());
		}
		return xml;
	}
}
