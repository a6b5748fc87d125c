package it.velrotix.workflow.gui.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Host stand-in: NewVariableList of the workflow platform, the list of a node's variables beside a script editor;
 * a double click on one tells the action listeners, the variable's name being the action command.
 */
public class NewVariableList extends JList<NewVariableList.VariableEntry>
{
	private static final long serialVersionUID = 1L;

	/** A variable shown: its name, icon and description (the tool tip). */
	public static class VariableEntry
	{
		private final String name;
		private final Icon icon;
		private final String description;

		public VariableEntry(String name, Icon icon, String description)
		{
			this.name = name;
			this.icon = icon;
			this.description = description;
		}

		public String getName()
		{
			return name;
		}

		public Icon getIcon()
		{
			return icon;
		}

		public String getDescription()
		{
			return description;
		}
	}

	private final DefaultListModel<VariableEntry> entries = new DefaultListModel<VariableEntry>();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();

	public NewVariableList()
	{
		setModel(entries);
		setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				VariableEntry entry = (VariableEntry) value;
				super.getListCellRendererComponent(list, entry.getName(), index, selected, focus);
				setIcon(entry.getIcon());
				setToolTipText(entry.getDescription());
				return this;
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && getSelectedValue() != null)
				{
					fireAction(getSelectedValue().getName());
				}
			}
		});
	}

	public void setVariables(Collection<VariableEntry> variables)
	{
		entries.clear();
		variables.forEach(entries::addElement);
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	/** Tells the listeners that the variable of that name was chosen. */
	public void fireAction(String name)
	{
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name);
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(event);
		}
	}
}
