package it.velrotix.util.props.editor;

import it.velrotix.util.props.DbModelPropertyImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: DbPropertyEditor, the cell editor of a design database property: a button that
 * offers the actions of the property's dialog, which work on the model the property holds.
 */
public class DbPropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final boolean editable;
	private DbModelPropertyImpl property;

	/** @param editable whether the actions may change the model */
	public DbPropertyEditor(boolean editable)
	{
		this.editable = editable;
	}

	/** The table hands the property itself; each action is run with the property as its event's source. */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		property = (DbModelPropertyImpl) value;
		final DbModelPropertyImpl edited = property;
		final JButton button = new JButton("...");
		button.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			for (Action action : edited.getActionsForDbEditorDialog())
			{
				JMenuItem item = menu.add((String) action.getValue(Action.NAME));
				item.setEnabled(editable && action.isEnabled());
				item.addActionListener(
					a -> action.actionPerformed(new ActionEvent(edited, ActionEvent.ACTION_PERFORMED, a.getActionCommand())));
			}
			menu.show(button, 0, button.getHeight());
		});
		return button;
	}

	/** @return the model the property holds now, after the actions run */
	public Object getCellEditorValue()
	{
		return property.getValue();
	}
}
