package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.WorkflowGeometry;

import java.io.File;
import java.util.ArrayList;

import nanoxml.XMLElement;

/** Host stand-in: FileNode, a node standing for files; connectors 0 (in) and 2 (out). */
public abstract class FileNode extends AbstractNode
{
	protected FileNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, x, y, 0, 2);
	}

	protected FileNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0, 2);
	}

	public Class<?> getDataType()
	{
		return File.class;
	}

	/** @return the node's place among the file nodes of the editor's palette; 0 when the node names none */
	public double getIndex()
	{
		return 0;
	}

	/** @return the files of the node that belong to a design */
	public abstract ArrayList<String> getDesignFiles();

	/** @return the names of the node's files */
	public abstract String[] getFileNames();

	/** @return whether a data node of that type may be joined to the node's input connector */
	public abstract boolean acceptInputData(DataNode node, Connector connector, Class<?> dataType);

	/** @return whether a data node of that type may be joined to the node's output connector */
	public abstract boolean acceptOutputData(DataNode node, Connector connector, Class<?> dataType);
}
