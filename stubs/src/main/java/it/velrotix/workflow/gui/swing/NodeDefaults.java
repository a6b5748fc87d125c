package it.velrotix.workflow.gui.swing;

/** Host stand-in: NodeDefaults, how a new node of a manager is first drawn: its orientation. */
public class NodeDefaults
{
	private final int orientation;

	public NodeDefaults(int orientation)
	{
		this.orientation = orientation;
	}

	public int getOrientation()
	{
		return orientation;
	}
}
