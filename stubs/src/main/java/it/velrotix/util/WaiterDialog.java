package it.velrotix.util;

import java.awt.Component;

import javax.swing.SwingWorker;

/** Host stand-in: WaiterDialog, which shows that a task runs while it runs: here the task is only started. */
public class WaiterDialog
{
	private WaiterDialog()
	{
	}

	public static WaiterDialog getWaiter(Component owner)
	{
		return new WaiterDialog();
	}

	public void runWithWaiter(SwingWorker<?, ?> worker)
	{
		worker.execute();
	}
}
