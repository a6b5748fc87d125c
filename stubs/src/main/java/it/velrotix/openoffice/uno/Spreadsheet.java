package it.velrotix.openoffice.uno;

import com.sun.star.sheet.XSpreadsheet;

/** Host stand-in: Spreadsheet of the host's OpenOffice wrapper, one sheet. */
public class Spreadsheet
{
	private final XSpreadsheet sheet;

	public Spreadsheet(XSpreadsheet sheet)
	{
		this.sheet = sheet;
	}

	/** @return the range the office reads from the name ("A1", "A1:B2", "Sheet1.$A$1") */
	public CellRange getCellRangeByName(String name)
	{
		return new CellRange(sheet.getCellRangeByName(name));
	}
}
