package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Stand-in for com.jidesoft.grid.ContextSensitiveTable of the commercial JIDE Grids (not in jide-oss): a
 * table asking the ...FromManager methods for each cell's editor and renderer (a subclass's choice), else
 * those of a plain JTable.
 */
public class ContextSensitiveTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public ContextSensitiveTable(TableModel model)
	{
		super(model);
	}

	/** @return the editor of the cell (column of the model), null for the table's own */
	protected TableCellEditor getCellEditorFromManager(int rowIndex, int columnIndex)
	{
		return null;
	}

	/** @return the renderer of the cell (column of the model), null for the table's own */
	protected TableCellRenderer getCellRendererFromManager(int rowIndex, int columnIndex)
	{
		return null;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column)
	{
		TableCellEditor editor = getCellEditorFromManager(row, convertColumnIndexToModel(column));
		return editor != null ? editor : super.getCellEditor(row, column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		TableCellRenderer renderer = getCellRendererFromManager(row, convertColumnIndexToModel(column));
		return renderer != null ? renderer : super.getCellRenderer(row, column);
	}
}
