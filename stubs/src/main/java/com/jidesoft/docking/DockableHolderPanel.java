package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * Stand-in for JIDE's commercial DockableHolderPanel: a panel whose docking manager lays its workspace in the
 * centre and its frames in a column beside it.
 */
public class DockableHolderPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final DockingManager dockingManager;

	public DockableHolderPanel(Container owner)
	{
		super(new BorderLayout());
		dockingManager = new DockingManager(this);
	}

	public DockableHolderPanel()
	{
		this(null);
	}

	public DockingManager getDockingManager()
	{
		return dockingManager;
	}
}
