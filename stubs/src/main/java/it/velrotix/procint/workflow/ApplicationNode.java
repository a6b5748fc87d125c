package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nanoxml.XMLElement;

/**
 * Host stand-in: ApplicationNode, a node that runs something. Besides its four connectors it keeps,
 * per data connector (1 input, 3 output), the ports it maps for each data node id, written as
 * PORT_MAPPING children (see {@link it.velrotix.workflow.DefaultWorkflowGeometry}).
 */
public abstract class ApplicationNode extends AbstractNode
{
	private final Map<Integer, Map<Object, List<Port>>> ports = new TreeMap<Integer, Map<Object, List<Port>>>();

	/** A new node named prefix + id; type (the variant of a node class) is not kept here. */
	protected ApplicationNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, x, y, 0, 1, 2, 3);
	}

	/** @throws IllegalArgumentException if a PORT element names no port class that reads it */
	protected ApplicationNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0, 1, 2, 3);
		for (XMLElement mapping : xml.getChildrenByTagName("PORT_MAPPING"))
		{
			for (XMLElement portXML : mapping.getChildren())
			{
				try
				{
					addMultiplePort(mapping.getIntAttribute("connector", 1), mapping.getIntAttribute("nodeid", 0),
						Port.fromXMLElement(portXML, getClass().getClassLoader()));
				}
				catch (ReflectiveOperationException ex)
				{
					throw new IllegalArgumentException("Cannot read port " + portXML, ex);
				}
			}
		}
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		for (Map.Entry<Integer, Map<Object, List<Port>>> connector : ports.entrySet())
		{
			for (Map.Entry<Object, List<Port>> node : connector.getValue().entrySet())
			{
				XMLElement mapping = new XMLElement();
				mapping.setName("PORT_MAPPING");
				mapping.setIntAttribute("connector", connector.getKey());
				mapping.setAttribute("nodeid", node.getKey());
				for (Port port : node.getValue())
				{
					mapping.addChild(port.toXMLElement());
				}
				xml.addChild(mapping);
			}
		}
		return xml;
	}

	/** @return whether data of that class may come in; the base node takes any */
	public boolean acceptInputData(Class<?> dataClass)
	{
		return true;
	}

	/** @return whether the file node may bring a file in; the base node takes any */
	public boolean acceptInputFile(FileNode fileNode)
	{
		return true;
	}

	/** @return whether the file node may take a file out; the base node gives any */
	public boolean acceptOutputFile(FileNode fileNode)
	{
		return true;
	}

	/** @return whether data of that class may go out; the base node gives any */
	public boolean acceptOutputData(Class<?> dataClass)
	{
		return true;
	}

	/** @return the ports mapped on the connector, by data node id (live, never null) */
	private Map<Object, List<Port>> portsByNode(int connector)
	{
		return ports.computeIfAbsent(connector, c -> new LinkedHashMap<Object, List<Port>>());
	}

	/** @return every port mapped on the connector, in the order of their data nodes (a copy) */
	public Collection<Port> getPorts(int connector)
	{
		List<Port> all = new ArrayList<Port>();
		portsByNode(connector).values().forEach(all::addAll);
		return all;
	}

	/** @return the connector of the data inputs (1) */
	public Connector getOtherInputConnector()
	{
		return getConnector(1);
	}

	/** @return the connector of the data outputs (3) */
	public Connector getOtherOutputConnector()
	{
		return getConnector(3);
	}

	/** @return the nodes that the port is mapped to (on any connector), in their order */
	public ArrayList<Node> nodesFromPort(Port port)
	{
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (Map<Object, List<Port>> byNode : ports.values())
		{
			for (Map.Entry<Object, List<Port>> mapped : byNode.entrySet())
			{
				if (mapped.getValue().stream().anyMatch(p -> p == port))
				{
					nodes.add(getWorkflowGeometry().getNode(mapped.getKey()));
				}
			}
		}
		return nodes;
	}

	/** @return the id of the data node the port is mapped to on the connector, null if none */
	public Integer getPortMappedNode(int connector, Port port)
	{
		for (Map.Entry<Object, List<Port>> mapped : portsByNode(connector).entrySet())
		{
			if (mapped.getValue().contains(port))
			{
				return (Integer) mapped.getKey();
			}
		}
		return null;
	}

	/** @return the ports mapped on the connector for that data node; empty if none */
	public List<Port> getPortList(int connector, Object nodeId)
	{
		List<Port> list = portsByNode(connector).get(nodeId);
		return list == null ? new ArrayList<Port>() : list;
	}

	/** @return the first port mapped on the connector for that data node, or null */
	public Port getPort(int connector, Object nodeId)
	{
		List<Port> list = getPortList(connector, nodeId);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Drops the ports mapped on the connector for that data node. */
	public void removePort(int connector, Object nodeId)
	{
		portsByNode(connector).remove(nodeId);
	}

	public void addMultiplePort(int connector, Object nodeId, Port port)
	{
		portsByNode(connector).computeIfAbsent(nodeId, id -> new ArrayList<Port>()).add(port);
	}

	/** Maps the port on the connector for that data node, in place of the one it had. */
	public void addPort(int connector, Object nodeId, Port port)
	{
		setPort(connector, nodeId, port);
	}

	/** Makes the port the only one mapped on the connector for that data node. */
	public void setPort(int connector, Object nodeId, Port port)
	{
		List<Port> list = new ArrayList<Port>();
		list.add(port);
		portsByNode(connector).put(nodeId, list);
	}

	public void clearPorts(int connector)
	{
		ports.remove(connector);
	}

	/** @return each data port mapped on the connector, with its data node's value (or null without values) */
	public Map<DataPort, Object> getDataPorts(int connector, boolean withValues)
	{
		Map<DataPort, Object> dataPorts = new LinkedHashMap<DataPort, Object>();
		for (Map.Entry<Object, List<Port>> mapped : portsByNode(connector).entrySet())
		{
			Node node = getWorkflowGeometry().getNode(mapped.getKey());
			for (Port port : mapped.getValue())
			{
				if (port instanceof DataPort)
				{
					dataPorts.put((DataPort) port, withValues && node instanceof DataNode ? ((DataNode) node).getValue() : null);
				}
			}
		}
		return dataPorts;
	}

	/** Stores each value given for a port mapped on the connector in that port's data node. */
	public void setPortValues(int connector, Map<DataPort, Object> values)
	{
		for (Map.Entry<Object, List<Port>> mapped : portsByNode(connector).entrySet())
		{
			Node node = getWorkflowGeometry().getNode(mapped.getKey());
			for (Port port : mapped.getValue())
			{
				if (node instanceof DataNode && values.containsKey(port))
				{
					((DataNode) node).setValue(values.get(port));
				}
			}
		}
	}

	/** Adds an error to the validator when the URI is null or its file does not exist. */
	protected void checkFileExistance(URI uri, LogicValidator validator, String label)
	{
		File file = uri == null ? null : getUriHandler().resolve(uri);
		if (file == null || !file.exists())
		{
			validator.addLogicError(label + ": file not found" + (file == null ? "" : ": " + file), this);
		}
	}
}
