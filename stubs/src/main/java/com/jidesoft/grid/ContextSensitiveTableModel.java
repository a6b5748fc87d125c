package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import javax.swing.table.TableModel;

/**
 * Stand-in for com.jidesoft.grid.ContextSensitiveTableModel of the commercial JIDE Grids (not in
 * jide-oss): a table model telling the class, converter and editor of each cell.
 */
public interface ContextSensitiveTableModel extends TableModel
{
	ConverterContext getConverterContextAt(int rowIndex, int columnIndex);

	EditorContext getEditorContextAt(int rowIndex, int columnIndex);

	Class<?> getCellClassAt(int rowIndex, int columnIndex);
}
