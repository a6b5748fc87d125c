package it.velrotix.util.props;

import java.io.Serializable;

/**
 * Host stand-in: SpreadsheetAddress of the workflow platform, the address of a spreadsheet range: a
 * name, or a cell or range of cells, after the name of its worksheet. The spreadsheet kind sets the
 * separator between sheet and cell: 1 (Calc) "Sheet1.A1", 2 (Excel) "Sheet1!A1:B2".
 */
public class SpreadsheetAddress implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int spreadsheet;
	private final String address;

	public SpreadsheetAddress(int spreadsheet, String address)
	{
		this.spreadsheet = spreadsheet;
		this.address = address == null ? "" : address;
	}

	/** An empty Excel address. */
	public SpreadsheetAddress()
	{
		this(2, "");
	}

	/**
	 * @return the address in the spreadsheet's form: sheet, separator, cell (the sheet only if given), then ':' and
	 *         the last cell of a range (endCell null or empty: one cell)
	 */
	public static String encode(int spreadsheet, String sheet, String cell, String endCell)
	{
		String c = (cell == null ? "" : cell) + (endCell == null || endCell.isEmpty() ? "" : ":" + endCell);
		return sheet == null || sheet.isEmpty() ? c : sheet + separator(spreadsheet) + c;
	}

	private static char separator(int spreadsheet)
	{
		return spreadsheet == 1 ? '.' : '!';
	}

	public int getSpreadsheet()
	{
		return spreadsheet;
	}

	/** @return the whole address, as given */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @return the worksheet named before the separator, "" for none (a name or a cell of the active sheet); the '$'
	 *         of Calc's absolute "$Sheet1.$A$1" left out
	 */
	public String getWorksheet()
	{
		int index = address.lastIndexOf(separator(spreadsheet));
		String sheet = index < 0 ? "" : address.substring(0, index).replace("'", "");
		return sheet.startsWith("$") ? sheet.substring(1) : sheet;
	}

	/** @return what follows the worksheet: a cell, a range of cells or a name */
	public String getCell()
	{
		return address.substring(address.lastIndexOf(separator(spreadsheet)) + 1);
	}

	/** @return the cells (or the name) after the worksheet, as getCell gives them */
	public String getRange()
	{
		return getCell();
	}

	public boolean isEmpty()
	{
		return address.isEmpty();
	}

	/** @return whether the address is a name (no sheet and no cell reference) */
	public boolean isName()
	{
		return !address.isEmpty() && getWorksheet().isEmpty()
				&& !address.matches("(?i)\\$?[A-Z]{1,3}\\$?[0-9]+(:\\$?[A-Z]{1,3}\\$?[0-9]+)?");
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SpreadsheetAddress && ((SpreadsheetAddress) o).spreadsheet == spreadsheet
				&& ((SpreadsheetAddress) o).address.equals(address);
	}

	@Override
	public int hashCode()
	{
		return 31 * spreadsheet + address.hashCode();
	}

	@Override
	public String toString()
	{
		return address;
	}
}
