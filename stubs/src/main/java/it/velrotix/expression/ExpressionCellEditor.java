package it.velrotix.expression;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: ExpressionCellEditor, the table cell editor of an expression: a text field with a
 * "..." button beside it. Both report to {@link #actionPerformed}, which a subclass gives: Enter in
 * the field or a press of the button.
 */
public abstract class ExpressionCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private static final long serialVersionUID = 1L;

	protected final JTextField textField = new JTextField();
	protected final JButton button = new JButton("...");

	public ExpressionCellEditor()
	{
		textField.addActionListener(this);
		button.addActionListener(this);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		textField.setText(value == null ? "" : value.toString());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(textField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
		return panel;
	}

	/** @return the text of the field */
	public Object getCellEditorValue()
	{
		return textField.getText();
	}
}
