package it.velrotix.openoffice.uno;

import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.uno.UnoRuntime;

/** Host stand-in: Spreadsheets of the host's OpenOffice wrapper, the sheets of a document. */
public class Spreadsheets
{
	private final XSpreadsheets sheets;

	public Spreadsheets(XSpreadsheets sheets)
	{
		this.sheets = sheets;
	}

	/** @throws com.sun.star.container.NoSuchElementException when no sheet has that name */
	public Spreadsheet getByName(String name) throws Exception
	{
		return new Spreadsheet(UnoRuntime.queryInterface(XSpreadsheet.class, sheets.getByName(name)));
	}
}
