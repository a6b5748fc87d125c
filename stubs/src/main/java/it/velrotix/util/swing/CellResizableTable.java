package it.velrotix.util.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** Host stand-in: CellResizableTable of the workflow platform, a table whose callers size its rows; here a plain JTable. */
public class CellResizableTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public CellResizableTable()
	{
	}

	public CellResizableTable(TableModel model)
	{
		super(model);
	}
}
