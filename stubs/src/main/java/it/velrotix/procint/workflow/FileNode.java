package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.WorkflowGeometry;

import java.io.File;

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
}
