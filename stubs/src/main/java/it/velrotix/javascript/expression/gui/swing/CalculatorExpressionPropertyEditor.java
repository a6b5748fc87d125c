package it.velrotix.javascript.expression.gui.swing;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Host stand-in: CalculatorExpressionPropertyEditor, the table cell editor of an expression property: editing the cell
 * opens the script pad ({@link #showEditor()}).
 */
public class CalculatorExpressionPropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private Object value;

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		this.value = value;
		SwingUtilities.invokeLater(this::showEditor);
		return new JLabel(value == null ? "" : value.toString());
	}

	public Object getCellEditorValue()
	{
		return value;
	}

	public void setCellEditorValue(Object value)
	{
		this.value = value;
	}

	/** Opens the script pad on the value; OK keeps the pad's text and ends the editing. */
	public void showEditor()
	{
		CalculatorExpressionEditor pad = new CalculatorExpressionEditor(null);
		pad.setExpression(value == null ? "" : value.toString());
		if (pad.showScriptPad(null, CalculatorExpressionEditor.TITLE, getClass().getName()) == 1)
		{
			setCellEditorValue(pad.getExpression());
			fireEditingStopped();
		}
	}
}
