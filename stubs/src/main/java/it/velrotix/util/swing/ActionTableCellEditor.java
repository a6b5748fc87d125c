package it.velrotix.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: ActionTableCellEditor of the workflow platform: a cell editor with a "..." button beside the editor it
 * wraps, whose end of an edit ends this one; the button cancels the edit and hands the cell to {@link #editCell}.
 */
public abstract class ActionTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private static final long serialVersionUID = 1L;

	private final TableCellEditor editor;
	private final JButton button = new JButton("...");
	private JTable table;
	private int row;
	private int column;

	public ActionTableCellEditor(TableCellEditor editor)
	{
		this.editor = editor;
		button.setMargin(new Insets(0, 2, 0, 2));
		button.addActionListener(this);
		// the wrapped editor's own end of the edit (Enter in its field) ends this one
		editor.addCellEditorListener(new CellEditorListener()
		{
			public void editingStopped(ChangeEvent e)
			{
				fireEditingStopped();
			}

			public void editingCanceled(ChangeEvent e)
			{
				fireEditingCanceled();
			}
		});
	}

	/** Edits the cell in another way (a dialog); the subclass sets the value itself. */
	protected abstract void editCell(JTable table, int row, int column);

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		this.table = table;
		this.row = row;
		this.column = column;
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(editor.getTableCellEditorComponent(table, value, isSelected, row, column), BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
		return panel;
	}

	public Object getCellEditorValue()
	{
		return editor.getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		return editor.isCellEditable(e);
	}

	@Override
	public boolean stopCellEditing()
	{
		return editor.stopCellEditing();
	}

	@Override
	public void cancelCellEditing()
	{
		editor.cancelCellEditing();
	}

	/** The button: the edit is cancelled, then the cell edited by editCell. */
	public void actionPerformed(ActionEvent e)
	{
		cancelCellEditing();
		editCell(table, row, column);
	}
}
