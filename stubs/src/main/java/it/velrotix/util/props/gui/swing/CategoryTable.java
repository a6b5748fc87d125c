package it.velrotix.util.props.gui.swing;

import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.PropertyEditEvent;
import it.velrotix.util.props.PropertyEditListener;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: CategoryTable of the workflow platform, a two-column table (label, value) of the properties of its
 * categories, each category shown as a heading row above its properties.
 */
public class CategoryTable extends JTable
{
	private static final long serialVersionUID = 1L;

	/** How the categories are shown: this table always shows them all expanded, whichever is set. */
	public enum ExpansionPolicy
	{
		EXPAND_ALL, EXPAND_NONE
	}

	private final List<Category> categories = new ArrayList<Category>();
	/** One row per category (a Category) and per property (a Property). */
	private final List<Object> rows = new ArrayList<Object>();
	private final Set<Property> watched = new HashSet<Property>();
	/** Labels of the categories shown without their properties. */
	private final Set<String> collapsed = new HashSet<String>();
	private final List<PropertyEditListener> editListeners = new ArrayList<PropertyEditListener>();
	/** Repaints on a value change; a property shown or hidden changes the rows. */
	private final PropertyChangeListener repainter = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			if ("visible".equals(evt.getPropertyName()))
				refreshRows();
			else
				repaint();
		}
	};

	/** A click on a category's heading row shows or hides its properties. */
	public CategoryTable()
	{
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = rowAtPoint(e.getPoint());
				if (row >= 0 && rows.get(row) instanceof Category)
				{
					String label = ((Category) rows.get(row)).getLabel();
					if (!collapsed.remove(label))
						collapsed.add(label);
					refreshRows();
				}
			}
		});
		setModel(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			public int getRowCount()
			{
				return rows.size();
			}

			public int getColumnCount()
			{
				return 2;
			}

			@Override
			public String getColumnName(int column)
			{
				return column == 0 ? "Property" : "Value";
			}

			public Object getValueAt(int row, int column)
			{
				Object r = rows.get(row);
				if (r instanceof Category)
					return column == 0 ? ((Category) r).getLabel() : "";
				return column == 0 ? ((Property) r).getLabel() : r;
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				Object r = rows.get(row);
				return column == 1 && r instanceof Property && ((Property) r).isEditable() && ((Property) r).isEnabled();
			}

			/** An editor's text is read as the property's text, another value (a check box's) as its object. */
			@Override
			public void setValueAt(Object value, int row, int column)
			{
				Property property = (Property) rows.get(row);
				if (value instanceof String)
					property.setValueAsText((String) value);
				else
					property.setValueAsObject(value);
				for (PropertyEditListener listener : new ArrayList<PropertyEditListener>(editListeners))
					listener.propertyEdit(new PropertyEditEvent(CategoryTable.this, property));
			}
		});
	}

	/** All categories are shown expanded, which is the only policy. */
	public void setExpansionPolicy(ExpansionPolicy expansionPolicy)
	{
	}

	public void addCategory(Category category)
	{
		categories.add(category);
		category.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				refreshRows();
			}
		});
		refreshRows();
	}

	/** Takes every category out of the table. */
	public void removeAllCategories()
	{
		categories.clear();
		refreshRows();
	}

	/** Selects the heading row of the category whose path ends with the given element. */
	public void selectCategory(String pathElement)
	{
		for (int row = 0; row < rows.size(); row++)
			if (rows.get(row) instanceof Category)
			{
				List<String> path = Arrays.asList(((Category) rows.get(row)).getPath());
				if (!path.isEmpty() && path.get(path.size() - 1).equals(pathElement))
				{
					setRowSelectionInterval(row, row);
					scrollRectToVisible(getCellRect(row, 0, true));
				}
			}
	}

	/** Shows every category with its properties. */
	public void expandAll()
	{
		collapsed.clear();
		refreshRows();
	}

	/** Shows the category of that label as its heading row only. */
	public void expandCategory(String label)
	{
		collapsed.remove(label);
		refreshRows();
	}

	public void collapseCategory(String label)
	{
		collapsed.add(label);
		refreshRows();
	}

	/** The listener hears of each value edited in the table. */
	public void addPropertyEditListener(PropertyEditListener listener)
	{
		editListeners.add(listener);
	}

	private void refreshRows()
	{
		if (isEditing())
			getCellEditor().cancelCellEditing();
		rows.clear();
		for (Category category : categories)
		{
			rows.add(category);
			for (Iterator<Property> it = category.properties(); it.hasNext();)
			{
				Property property = it.next();
				if (property.isVisible() && !collapsed.contains(category.getLabel()))
					rows.add(property);
				if (watched.add(property))
					property.addPropertyChangeListener(repainter);
			}
		}
		((AbstractTableModel) getModel()).fireTableDataChanged();
	}

	/** Ends the current edit, keeping the value typed so far. */
	public void stopEditing()
	{
		if (isEditing())
			getCellEditor().stopCellEditing();
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column)
	{
		return ((Property) rows.get(row)).getEditor();
	}

	/** The editor is handed the property itself. */
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column)
	{
		Property property = (Property) rows.get(row);
		return editor.getTableCellEditorComponent(this, property, isCellSelected(row, column), row,
				column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		Object r = rows.get(row);
		if (column == 1 && r instanceof Property)
			return ((Property) r).getRenderer();
		return super.getCellRenderer(row, column);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component c = super.prepareRenderer(renderer, row, column);
		c.setFont(c.getFont().deriveFont(rows.get(row) instanceof Category ? Font.BOLD : Font.PLAIN));
		return c;
	}
}
