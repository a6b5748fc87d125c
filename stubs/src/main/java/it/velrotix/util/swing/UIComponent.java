package it.velrotix.util.swing;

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
}
