package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Stand-in for com.jidesoft.grid.SortableTable of the commercial JIDE Grids (not in jide-oss): a table whose rows
 * the user sorts by clicking a column header; the model keeps its order.
 */
public class SortableTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public SortableTable(TableModel model)
	{
		super(model);
		setAutoCreateRowSorter(true);
	}

	/** @return the model row shown at that view row */
	public int getActualRowAt(int row)
	{
		return convertRowIndexToModel(row);
	}
}
