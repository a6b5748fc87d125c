package it.velrotix.workflow;

import it.velrotix.workflow.library.NodeLibrary;

import java.io.File;
import java.util.Collection;
import java.util.List;

import nanoxml.XMLElement;

/** Host stand-in: WorkflowGeometry, the nodes and edges of one workflow; {@link DefaultWorkflowGeometry} implements it. */
public interface WorkflowGeometry
{
	NodeLibrary getNodeLibrary();

	WorkflowModel getWorkflowModel();

	/** @return the live list of nodes */
	List<Node> getNodes();

	/** @return the live list of edges */
	List<Edge> getEdges();

	/** @return true when the node is one of this geometry's */
	default boolean containsNode(Node node)
	{
		return getNodes().contains(node);
	}

	/** @return the node with that id, or null */
	Node getNode(Object id);

	/** @return the nodes of that class (or a subclass), in the order of the node list */
	default List<Node> getNodeSet(Class<?> nodeClass)
	{
		List<Node> result = new java.util.ArrayList<Node>();
		for (Node node : getNodes())
		{
			if (nodeClass.isInstance(node))
			{
				result.add(node);
			}
		}
		return result;
	}

	/** @return the nodes whose class implements that interface, in the order of the node list */
	default java.util.ArrayList<Node> getNodesFromInterface(Class<?> nodeInterface)
	{
		return new java.util.ArrayList<Node>(getNodeSet(nodeInterface));
	}

	/** @return the nodes of that class or a subclass, in the order of the node list */
	default java.util.ArrayList<Node> getNodesFromSuperclass(Class<?> nodeClass)
	{
		return new java.util.ArrayList<Node>(getNodeSet(nodeClass));
	}

	/** @return the directory of the workflow's files: its temporary directory */
	default File getWorkflowDir()
	{
		return getTempDir();
	}

	/** @return the node with that name, or null */
	Node getNodeFromName(String name);

	/** @return the edge between the two connectors, or null */
	Edge getEdge(Connector from, Connector to);

	/** @return an id no node of this geometry has */
	int newNodeId();

	void addNode(Node node);

	/** @return the directory of the workflow: relative file URIs and node data directories are below it */
	File getTempDir();

	void setTempDir(File dir);

	/**
	 * Reads the nodes and edges of a GEOMETRY element, each node through the manager of the library
	 * that can read it.
	 * @param errors where a node that cannot be read is reported; null to throw instead
	 */
	void parseGeometryElement(XMLElement geometryXML, Collection<Exception> errors) throws Exception;

	/** Reads the nodes and edges of the element, as the other form does; the flag (whether the host notes what it read) changes nothing here. */
	default void parseGeometryElement(XMLElement geometryXML, boolean notify) throws Exception
	{
		parseGeometryElement(geometryXML, (Collection<Exception>) null);
	}

	/** @return the GEOMETRY element of all nodes and edges */
	XMLElement toXMLElement();

	/** @return the new ids of the nodes being read into this geometry, or null when they keep their ids */
	ConversionTable getConversionTable();
}
