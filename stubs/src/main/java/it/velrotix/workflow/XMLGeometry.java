package it.velrotix.workflow;

import it.velrotix.procint.workflow.DataNode;

import java.util.HashMap;
import java.util.Map;

import nanoxml.XMLElement;

/** Host stand-in: XMLGeometry, the node elements of a GEOMETRY element by id, while the nodes are being read. */
public class XMLGeometry
{
	private final Map<Integer, XMLElement> nodes = new HashMap<Integer, XMLElement>();

	private final XMLElement geometryXML;

	public XMLGeometry(XMLElement geometryXML)
	{
		this.geometryXML = geometryXML;
		for (XMLElement nodeXML : geometryXML.getChildrenByTagName(DefaultWorkflowGeometry.NODE_TAG))
		{
			nodes.put(nodeXML.getIntAttribute("id", 0), nodeXML);
		}
	}

	/** @return the GEOMETRY element being read */
	public XMLElement getGeometryXML()
	{
		return geometryXML;
	}

	/** @return the element of the node with that id, or null */
	public XMLElement getNodeXMLFromId(int id)
	{
		return nodes.get(id);
	}

	/** @return the name of the node with that id, or null */
	public String getNodeNameFromId(int id)
	{
		return contains(id) ? nodes.get(id).getStringAttribute("name") : null;
	}

	public boolean contains(int id)
	{
		return nodes.containsKey(id);
	}

	/** @return the class in the datatype attribute of the node, or null when it has none */
	public Class<?> getDataClass(int id) throws ClassNotFoundException
	{
		String type = contains(id) ? nodes.get(id).getStringAttribute(DataNode.DATATYPE_ATTR) : null;
		return type == null ? null : Class.forName(type);
	}
}
