package it.velrotix.openoffice.uno;

import com.sun.star.sheet.XCellRangeReferrer;
import com.sun.star.sheet.XNamedRange;
import com.sun.star.uno.UnoRuntime;

/** Host stand-in: NamedRange of the host's OpenOffice wrapper, one named range of a document. */
public class NamedRange
{
	private final XNamedRange range;

	public NamedRange(XNamedRange range)
	{
		this.range = range;
	}

	/** @return what the name stands for, e.g. "$Sheet1.$A$1:$E$1" */
	public String getContent()
	{
		return range.getContent();
	}

	/** @return the cells the name refers to */
	public CellRange getCellRange()
	{
		return new CellRange(UnoRuntime.queryInterface(XCellRangeReferrer.class, range).getReferredCells());
	}
}
