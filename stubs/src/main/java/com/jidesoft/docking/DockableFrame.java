package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Stand-in for JIDE's commercial DockableFrame: a panel of a DockableHolderPanel showing its content under a
 * titled border; the floating, maximizing and hiding flags are kept only (the stand-in frames stay docked).
 */
public class DockableFrame extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private boolean floatable = true;
	private boolean maximizable = true;
	private boolean hidable = true;

	public DockableFrame(String key, Icon icon)
	{
		super(new BorderLayout());
		this.key = key;
		setName(key);
	}

	/** Shows the content under the title. */
	public void setContent(Component content, String title)
	{
		setBorder(BorderFactory.createTitledBorder(title));
		add(content, BorderLayout.CENTER);
	}

	public String getKey()
	{
		return key;
	}

	public void setFloatable(boolean floatable)
	{
		this.floatable = floatable;
	}

	public boolean isFloatable()
	{
		return floatable;
	}

	public void setMaximizable(boolean maximizable)
	{
		this.maximizable = maximizable;
	}

	public boolean isMaximizable()
	{
		return maximizable;
	}

	public void setHidable(boolean hidable)
	{
		this.hidable = hidable;
	}

	public boolean isHidable()
	{
		return hidable;
	}
}
