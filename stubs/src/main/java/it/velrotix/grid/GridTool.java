package it.velrotix.grid;

import it.velrotix.workflow.library.NodeManager;

/**
 * Host stand-in: GridTool of the workflow platform, the tool that sends jobs to a grid. The host makes
 * it only where a grid is set up; the stand-in has no grid, so getInstance is null until init makes
 * one, and that one has no grid enabled or running and no integration on it.
 */
public class GridTool
{
	private static GridTool instance;

	/** Makes the grid tool, as the host does when it starts (the stand-in grid needs no client). */
	public static void init()
	{
		if (instance == null)
			instance = new GridTool();
	}

	/** @return the grid tool, or null when none was made */
	public static GridTool getInstance()
	{
		return instance;
	}

	public boolean isGridEnabled()
	{
		return false;
	}

	public boolean isGridRunning()
	{
		return false;
	}

	/** @return whether the grid runs the manager's integration */
	public boolean isIntegrationEnabled(NodeManager manager)
	{
		return false;
	}
}
