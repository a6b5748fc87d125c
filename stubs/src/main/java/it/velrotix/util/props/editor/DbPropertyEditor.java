package it.velrotix.util.props.editor;

import it.velrotix.util.props.DbModelPropertyImpl;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: DbPropertyEditor, the cell editor of a design database property: a button that
 * offers the actions of the property's dialog.
 */
public class DbPropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final boolean editable;
	private Object value;

	/** @param editable whether the actions may change the model */
	public DbPropertyEditor(boolean editable)
	{
		this.editable = editable;
	}

	/** The table hands the property itself. */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		final DbModelPropertyImpl property = (DbModelPropertyImpl) value;
		this.value = property.getValue();
		final JButton button = new JButton("...");
		button.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			for (Action action : property.getActionsForDbEditorDialog())
			{
				menu.add(action).setEnabled(editable && action.isEnabled());
			}
			menu.show(button, 0, button.getHeight());
		});
		return button;
	}

	public Object getCellEditorValue()
	{
		return value;
	}
}
