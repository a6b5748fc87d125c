package it.velrotix.frontier.workflow;

import it.velrotix.util.Resources;

import javax.swing.ImageIcon;

/** Host stand-in: SchedulerNode, the scheduler node of the host's workflow: its icon. */
public final class SchedulerNode
{
	public static final ImageIcon ICON_16 = Resources.shared.getImageIcon("scheduler.icon.16");

	private SchedulerNode()
	{
	}
}
