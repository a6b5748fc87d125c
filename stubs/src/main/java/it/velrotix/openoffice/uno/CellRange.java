package it.velrotix.openoffice.uno;

import com.sun.star.sheet.XCellRangeData;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.uno.UnoRuntime;

/** Host stand-in: CellRange of the host's OpenOffice wrapper, a range of cells. */
public class CellRange
{
	private final XCellRange range;

	public CellRange(XCellRange range)
	{
		this.range = range;
	}

	/** @return the cell at the column and row, counted from the range's first cell */
	public Cell getCellByPosition(int column, int row) throws Exception
	{
		return new Cell(range.getCellByPosition(column, row));
	}

	public XColumnRowRange getXColumnRowRange()
	{
		return UnoRuntime.queryInterface(XColumnRowRange.class, range);
	}

	public int getColumnsCount()
	{
		return getXColumnRowRange().getColumns().getCount();
	}

	public int getRowsCount()
	{
		return getXColumnRowRange().getRows().getCount();
	}

	public XCellRangeData getXCellRangeData()
	{
		return UnoRuntime.queryInterface(XCellRangeData.class, range);
	}
}
