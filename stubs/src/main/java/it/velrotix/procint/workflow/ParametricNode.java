package it.velrotix.procint.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.WorkflowGeometry;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: ParametricNode, a data node whose data class may be chosen and that may hold a
 * design database. Made new, it has a main input and a main output connector (0, 2) and sits in a
 * subsystem of the workflow.
 */
public abstract class ParametricNode extends DataNode
{
	private FrontierDesignDB designDb;
	private int subsystem;

	protected ParametricNode(WorkflowGeometry geometry, String prefix, int x, int y, int... connectorIndexes)
	{
		super(geometry, prefix, x, y, connectorIndexes);
	}

	protected ParametricNode(WorkflowGeometry geometry, String prefix, int subsystem, int x, int y)
	{
		super(geometry, prefix, x, y, 0, 2);
		this.subsystem = subsystem;
	}

	protected ParametricNode(WorkflowGeometry geometry, XMLElement xml, int... connectorIndexes)
	{
		super(geometry, xml, connectorIndexes);
	}

	protected ParametricNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0, 2);
	}

	public void setFrontierDesignDb(FrontierDesignDB designDb)
	{
		this.designDb = designDb;
	}

	public FrontierDesignDB getFrontierDesignDb()
	{
		return designDb;
	}

	/** @return the node's default value: the value it holds */
	public Object getDefaultValue()
	{
		return getValue();
	}

	public int getSubsystem()
	{
		return subsystem;
	}

	/** @return the connector the node's value is computed from: its main input */
	public Connector getValueInputConnector()
	{
		return getMainInputConnector();
	}

	/** @return whether the data class may still be changed; by default it may */
	public boolean canChangeDataType()
	{
		return true;
	}

	/** @return the design space the node's database model comes from; this stand-in host has no design space */
	public Object getDesignSpaceInterface()
	{
		return null;
	}

	/** @return the node's icons of size 16, 24, 36 and 48 for its data class, or null for the host's default */
	protected ImageIcon[] getIconArrayByType()
	{
		return null;
	}

	@Override
	public ImageIcon getIcon(int size)
	{
		ImageIcon[] icons = getIconArrayByType();
		if (icons == null)
		{
			return super.getIcon(size);
		}
		return icons[size <= 16 ? 0 : size <= 24 ? 1 : size <= 36 ? 2 : 3];
	}
}
