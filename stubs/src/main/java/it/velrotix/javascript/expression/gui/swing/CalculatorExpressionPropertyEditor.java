package it.velrotix.javascript.expression.gui.swing;

import it.velrotix.util.props.ExpressionPropertyImpl;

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
	private ExpressionPropertyImpl expression;

	/** @param expressionProperty the property whose value the script pad edits */
	public void setExpression(ExpressionPropertyImpl expressionProperty)
	{
		this.expression = expressionProperty;
	}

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
		pad.setExpression(expression != null ? expression.getValue() : value == null ? "" : value.toString());
		if (pad.showScriptPad(null, CalculatorExpressionEditor.TITLE, getClass().getName()) == 1)
		{
			if (expression != null)
			{
				expression.setValue(pad.getExpression());
			}
			setCellEditorValue(pad.getExpression());
			fireEditingStopped();
		}
	}
}
