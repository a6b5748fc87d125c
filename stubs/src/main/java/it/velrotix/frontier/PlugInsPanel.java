package it.velrotix.frontier;

import java.awt.GridLayout;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Host stand-in: PlugInsPanel, the list of a library's plug-ins to choose one from: one toggle a plug-in, named
 * by its class. Choosing one fires the property "pluginclasschange" with the plug-in's class name.
 */
public class PlugInsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final ButtonGroup group = new ButtonGroup();
	private String selected;

	public PlugInsPanel(Collection<?> plugIns, Icon icon)
	{
		super(new GridLayout(0, 1));
		for (Object plugIn : plugIns)
		{
			final String className = plugIn.getClass().getName();
			JToggleButton button = new JToggleButton(plugIn.getClass().getSimpleName(), icon);
			button.setActionCommand(className);
			button.addActionListener(e -> setSelectedPluginByClassName(className));
			group.add(button);
			add(button);
		}
	}

	/** Selects the plug-in of that class. */
	public void setSelectedPluginByClassName(String className)
	{
		String old = selected;
		selected = className;
		for (java.util.Enumeration<javax.swing.AbstractButton> e = group.getElements(); e.hasMoreElements();)
		{
			javax.swing.AbstractButton button = e.nextElement();
			button.setSelected(button.getActionCommand().equals(className));
		}
		firePropertyChange("pluginclasschange", old, className);
	}

	public String getSelectedPluginClassName()
	{
		return selected;
	}
}
