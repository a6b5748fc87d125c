package it.velrotix.util.swing;

import it.velrotix.util.LineSeparator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Host stand-in: LineSeparatorManager of the workflow platform, the line separator chosen in an editor and the menu choosing it. */
public class LineSeparatorManager
{
	private final JMenu menu = new JMenu("Line Separator");
	private final Map<LineSeparator, JMenuItem> items = new EnumMap<LineSeparator, JMenuItem>(LineSeparator.class);
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private LineSeparator lineSeparator;

	/** The platform's separator starts selected. */
	public LineSeparatorManager()
	{
		ButtonGroup group = new ButtonGroup();
		for (final LineSeparator separator : LineSeparator.values())
		{
			JMenuItem item = new JRadioButtonMenuItem(separator.getLabel());
			item.addActionListener(e -> setLineSeparator(separator));
			group.add(item);
			menu.add(item);
			items.put(separator, item);
		}
		setLineSeparator(LineSeparator.PLATFORM_DEPENDENT);
	}

	public LineSeparator getLineSeparator()
	{
		return lineSeparator;
	}

	public void setLineSeparator(LineSeparator separator)
	{
		lineSeparator = separator;
		items.get(separator).setSelected(true);
		for (ChangeListener listener : listeners)
			listener.stateChanged(new ChangeEvent(this));
	}

	/** @return the menu choosing the line separator */
	public JMenu getLineSeparatorMenu()
	{
		return menu;
	}

	/** @param listener told when another separator is selected */
	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}
}
