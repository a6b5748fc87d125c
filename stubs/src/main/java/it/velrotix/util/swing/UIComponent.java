package it.velrotix.util.swing;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Host stand-in: UIComponent of the workflow platform, the GridBagLayout helper. */
public class UIComponent
{
	/** Adds the component to the container (which uses a GridBagLayout) with these constraints and an even inset. */
	public static void constrain(Container container, Component component, int gridx, int gridy, int gridwidth,
			int gridheight, double weightx, double weighty, int fill, int anchor, int inset)
	{
		container.add(component, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
				fill, new Insets(inset, inset, inset, inset), 0, 0));
	}

	/** As above, with the inset above and below the component and the one left and right of it. */
	public static void constrain(Container container, Component component, int gridx, int gridy, int gridwidth,
			int gridheight, double weightx, double weighty, int fill, int anchor, int vinset, int hinset)
	{
		container.add(component, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
				fill, new Insets(vinset, hinset, vinset, hinset), 0, 0));
	}

	/** As above, with each inset given: top, left, bottom, right. */
	public static void constrain(Container container, Component component, int gridx, int gridy, int gridwidth,
			int gridheight, double weightx, double weighty, int fill, int anchor, int top, int left, int bottom, int right)
	{
		container.add(component, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
				fill, new Insets(top, left, bottom, right), 0, 0));
	}

	/** Gives a tabbed pane the host's look: box-shaped tabs with a bold selected tab. */
	public static void setCommonProperties(JideTabbedPane tabbedPane)
	{
		tabbedPane.setTabShape(JideTabbedPane.SHAPE_BOX);
		tabbedPane.setBoldActiveTab(true);
	}

	/** Gives the tabbed panes of a docking manager the host's look (setCommonProperties). */
	public static class VelrotixDockingManagerTabbedPaneCustomizer implements com.jidesoft.docking.DockingManager.TabbedPaneCustomizer
	{
		public void customize(JideTabbedPane tabbedPane)
		{
			setCommonProperties(tabbedPane);
		}
	}
}
