package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Stand-in for JIDE's commercial DockingManager: the frames added stand in a column on the left of the workspace,
 * in the order added. Layout persistence (profile key, preferences, frame state and bounds) is not kept: the
 * stand-in always shows that one layout.
 */
public class DockingManager
{
	private final JPanel workspace = new JPanel(new BorderLayout());
	private final JPanel frames = new JPanel(new GridLayout(0, 1));
	private final List<DockableFrame> added = new ArrayList<DockableFrame>();

	DockingManager(DockableHolderPanel holder)
	{
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, frames, workspace);
		split.setResizeWeight(0.2);
		holder.add(split, BorderLayout.CENTER);
	}

	/** @return the panel the main content goes in */
	public JPanel getWorkspace()
	{
		return workspace;
	}

	public void addFrame(DockableFrame frame)
	{
		added.add(frame);
		frames.add(frame);
	}

	/** @return the frame of that key, or null */
	public DockableFrame getFrame(String key)
	{
		for (DockableFrame frame : added)
		{
			if (frame.getKey().equals(key))
			{
				return frame;
			}
		}
		return null;
	}

	public void beginLoadLayoutData()
	{
	}

	/** Shows the one layout the stand-in has, whatever key it is stored under. */
	public void loadLayoutDataFrom(String key)
	{
		frames.revalidate();
	}

	public void setUsePref(boolean usePref)
	{
	}

	public void setProfileKey(String profileKey)
	{
	}

	public void setUseFrameState(boolean useFrameState)
	{
	}

	public void setUseFrameBounds(boolean useFrameBounds)
	{
	}

	public void setShowDividerGripper(boolean showDividerGripper)
	{
	}

	/** The version of the stored layouts: none is stored here. */
	public void setVersion(short version)
	{
	}

	/** Frames added always show here. */
	public void setHideNewlyAddedFrames(boolean hide)
	{
	}

	/** The frames stand in a column, in no tabbed pane, so the customizer has nothing to customize. */
	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
	{
	}

	/** Gives the tabbed panes of the docked frames their look. */
	public interface TabbedPaneCustomizer
	{
		void customize(com.jidesoft.swing.JideTabbedPane tabbedPane);
	}
}
