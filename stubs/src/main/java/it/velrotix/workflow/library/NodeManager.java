package it.velrotix.workflow.library;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.WorkflowTool;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: NodeManager, which makes the nodes of one class: new ones through the class's
 * constructor (WorkflowGeometry, int type, int x, int y), read ones through its constructor
 * (WorkflowGeometry, XMLElement). A plug-in's manager overrides getNodeClass.
 */
public class NodeManager
{
	private Class<? extends Node> nodeClass;

	public NodeManager()
	{
	}

	/** A manager of one of the host's own node classes. */
	public NodeManager(Class<? extends Node> nodeClass)
	{
		this.nodeClass = nodeClass;
	}

	/** @return the class of the nodes made; a plug-in's manager may widen it to Class<?> */
	public Class<?> getNodeClass()
	{
		return nodeClass;
	}

	/** @return whether the node element's type is this manager's node class */
	public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML)
	{
		return matchTypeName(nodeXML);
	}

	/** @return whether the node element's type is this manager's node class */
	protected boolean matchTypeName(XMLElement nodeXML)
	{
		return getNodeClass().getName().equals(nodeXML.getStringAttribute("type"));
	}

	/** @return whether the manager reads the version of the node's format that the element names (the stand-in reads all) */
	protected boolean supportSpecification(XMLElement nodeXML)
	{
		return true;
	}

	/** @return the version of the node's format that the element names (attribute specification), null if none */
	protected String specificationFromNode(XMLElement nodeXML)
	{
		return nodeXML.getStringAttribute("specification");
	}

	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception
	{
		return (Node) getNodeClass().getConstructor(WorkflowGeometry.class, XMLElement.class).newInstance(workflowGeometry, nodeXML);
	}

	public Node newNode(WorkflowGeometry workflowGeometry, int type, int x, int y) throws Exception
	{
		return (Node) getNodeClass().getConstructor(WorkflowGeometry.class, int.class, int.class, int.class)
			.newInstance(workflowGeometry, type, x, y);
	}

	/** @return the tool that adds a new node where the editor's workflow is clicked */
	public WorkflowTool getAddNodeTool(WorkflowEditor workflowEditor)
	{
		return point -> {
			WorkflowModel model = workflowEditor.getWorkflowModel();
			try
			{
				model.addNode(newNode(model.getWorkflowGeometry(), 0, (int) point.getX(), (int) point.getY()));
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		};
	}

	/** @return the key the library finds this manager by: its node class's name */
	public String getNodeManagerKey()
	{
		return getNodeClass().getName();
	}

	/** @return the editor of the nodes; the host's own nodes have none here */
	public NodeConfigurationEditor getNodeConfigurationEditor()
	{
		return null;
	}

	/** @return the name of the nodes, the prefix of a new node's name */
	public String getNodeName()
	{
		return getNodeClass().getSimpleName();
	}

	public String getDescriptorName()
	{
		return getNodeClass().getSimpleName();
	}

	/** @return the name of the node's provider shown to the user */
	public String getLocalizedProviderName()
	{
		return getDescriptorName();
	}

	/** @return the name of the node's palette group shown to the user */
	public String getLocalizedGroupName()
	{
		return getGroupID();
	}

	/** @return the group of the node in the editor's palette; null for none */
	public String getGroupID()
	{
		return null;
	}

	/** @return the key of the licence the node needs; null for none */
	public String getLicenseKey()
	{
		return null;
	}

	public boolean addToToolBar()
	{
		return false;
	}

	/** @return the toolbar icon; the host's own nodes have a blank one */
	public Icon getToolBarNormalIcon()
	{
		return new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
	}

	/** @return the small toolbar icon; the host's own nodes have a blank one */
	public Icon getToolBarSmallIcon()
	{
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** @return the node's icon in the host's palette: the toolbar icon */
	public Icon getNormalIcon()
	{
		return getToolBarNormalIcon();
	}

	/** @return the node's small icon in the host's palette: the small toolbar icon */
	public Icon getSmallIcon()
	{
		return getToolBarSmallIcon();
	}

	/** @return whether the manager's editor edits that node: one of its node class */
	public boolean canEdit(Node node)
	{
		return getNodeClass().isInstance(node);
	}

	/** @return the help of the node; the host's own nodes have none */
	public HelpSet getHelpSet() throws HelpSetException
	{
		return null;
	}

	/** @return how a new node is first drawn; null for the host's defaults */
	public NodeDefaults getGNodeDefaults()
	{
		return null;
	}

	/** @return the panel listing all the workflow's nodes of this manager in a table; none by default */
	public SummaryPanel getSummaryPanel(WorkflowEditor workflowEditor)
	{
		return null;
	}

	/** @return whether a file dropped on the canvas makes a node of this manager; none by default */
	public boolean canImportFile(File file)
	{
		return false;
	}

	/** Makes the node of a file dropped on the canvas at that point; none by default. */
	public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException
	{
		return null;
	}
}
