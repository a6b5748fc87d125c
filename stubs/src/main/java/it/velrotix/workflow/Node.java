package it.velrotix.workflow;

import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: a node of a workflow. It sits in a {@link WorkflowGeometry}, has an id, a name, a
 * position and up to four connectors (0 main input, 1 data input, 2 main output, 3 data output)
 * that edges join; it is written to and read from XML (see {@link DefaultWorkflowGeometry}).
 * {@link AbstractNode} implements it.
 */
public interface Node extends Comparable<Node>
{
	/** @return the name attribute of a node element */
	static String getNodeNameFromXML(XMLElement nodeXML)
	{
		return nodeXML.getStringAttribute("name");
	}

	/** @return the id, an Integer */
	Integer getIdObj();

	String getName();

	/** @throws WorkflowModelVetoException if the name is empty or another node of the workflow has it */
	void setName(String name) throws WorkflowModelVetoException;

	String getDescription();

	/** @return the node's name and description as HTML, as a tool tip shows them */
	default String getHTMLDescription()
	{
		String description = getDescription();
		return "<html><b>" + getName() + "</b>" + (description == null || description.isEmpty() ? "" : "<br>" + description) + "</html>";
	}

	void setDescription(String description);

	/** @return the label drawn beside the node: its name */
	default String getLabel()
	{
		return getName();
	}

	/** @return the rank the node sorts by where nodes are listed; a node without one has 0 */
	default double getIndex()
	{
		return 0;
	}

	int getX();

	int getY();

	void setX(int x);

	void setY(int y);

	void setOrientation(int orientation, boolean flipped);

	void setLabelPosition(int labelPosition);

	boolean isStartNode();

	Connector getConnector(int index);

	List<Node> getInNodes(Connector connector);

	List<Node> getOutNodes(Connector connector);

	/** @return the nodes whose edges end at any connector of the node */
	List<Node> getInNodes();

	/** @return the nodes that edges from any connector of the node end at */
	List<Node> getOutNodes();

	/** @return the edges starting at any connector of the node */
	List<Edge> getOutEdges();

	Connector getMainInputConnector();

	Connector getMainOutputConnector();

	/** Joins the edge, which ends at this node, to the workflow. */
	void addInEdge(Edge edge);

	/** Joins the edge, which starts at this node, to the workflow. */
	void addOutEdge(Edge edge);

	ImageIcon getIcon(int size);

	ImageIcon getSmallIcon();

	WorkflowGeometry getWorkflowGeometry();

	NodeManager getNodeManager();

	File getUsrDataDir();

	/** @return the node's temporary directory */
	File getTempDir();

	NodeFileURIHandler getUriHandler();

	void validate(LogicValidator validator);

	XMLElement toXMLElement();

	/** @return the licensed features the node needs besides its manager's: none unless the node says so */
	default java.util.Collection<String> getLicensedFeatures()
	{
		return java.util.Collections.emptyList();
	}
}
