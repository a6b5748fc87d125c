package it.velrotix.util.props.editor;

import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.util.props.PluginsPropertyImpl;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: PluginsPropertyEditor, the cell editor of a plug-in property: a list of the plug-ins of its library
 * (getPluginLibrary), by name; choosing one selects a new instance of it in the property.
 */
public abstract class PluginsPropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final String title;
	private Object value;

	public PluginsPropertyEditor(String title)
	{
		this.title = title;
	}

	/** @return the plug-ins offered */
	@SuppressWarnings("rawtypes")
	public abstract PlugInLibrary getPluginLibrary();

	/** The table hands the property itself. */
	@SuppressWarnings("unchecked")
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		final PluginsPropertyImpl property = (PluginsPropertyImpl) value;
		this.value = property.getValue();
		final JComboBox<String> box = new JComboBox<String>();
		box.setToolTipText(title);
		final java.util.List<DefaultPlugIn> plugIns = getPluginLibrary().getPlugInProviders();
		for (DefaultPlugIn plugIn : plugIns)
		{
			box.addItem(plugIn.fpi_getPlugInName());
		}
		box.setSelectedItem(property.getValueAsText());
		box.addActionListener(e -> {
			try
			{
				DefaultPlugIn chosen = plugIns.get(box.getSelectedIndex());
				property.select(chosen.getClass().getConstructor().newInstance());
				this.value = property.getValue();
			}
			catch (ReflectiveOperationException ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		return box;
	}

	public Object getCellEditorValue()
	{
		return value;
	}
}
