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

	/** @return the address in the spreadsheet's form: sheet, separator, cell (the sheet only if given) */
	public static String encode(int spreadsheet, String sheet, String cell, String name)
	{
		if (name != null && !name.isEmpty())
			return name;
		String c = cell == null ? "" : cell;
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

	/** @return the worksheet named before the separator, "" for none (a name or a cell of the active sheet) */
	public String getWorksheet()
	{
		int index = address.lastIndexOf(separator(spreadsheet));
		return index < 0 ? "" : address.substring(0, index).replace("'", "");
	}

	/** @return what follows the worksheet: a cell, a range of cells or a name */
	public String getCell()
	{
		return address.substring(address.lastIndexOf(separator(spreadsheet)) + 1);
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
