package it.velrotix.grid;

import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.IntegrationNodeManager;

import nanoxml.XMLElement;

/** Host stand-in: GridApplicationNode, an application node that may run on the grid, with a timeout; persisted as "usegrid" and "timeout". */
public abstract class GridApplicationNode extends ApplicationNode
{
	private boolean useGrid;
	private int timeout;

	protected GridApplicationNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, type, x, y);
	}

	protected GridApplicationNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
		useGrid = xml.getBooleanAttribute("usegrid", false);
		timeout = xml.getIntAttribute("timeout", 0);
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		xml.setBooleanAttribute("usegrid", useGrid);
		xml.setIntAttribute("timeout", timeout);
		return xml;
	}

	public boolean useGrid()
	{
		return useGrid;
	}

	/** @return whether the node runs on the grid: it asks for it and the host has a grid enabled */
	public boolean useGridSystem()
	{
		return useGridSystem(useGrid);
	}

	/** @return whether a node asking for the grid or not (useGrid) would run on it */
	public boolean useGridSystem(boolean useGrid)
	{
		return useGrid && GridTool.getInstance() != null && GridTool.getInstance().isGridEnabled();
	}

	public void setUseGrid(boolean useGrid)
	{
		this.useGrid = useGrid;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	@Override
	public IntegrationNodeManager getNodeManager()
	{
		return (IntegrationNodeManager) super.getNodeManager();
	}
}
