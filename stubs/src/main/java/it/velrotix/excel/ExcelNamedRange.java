package it.velrotix.excel;

import it.velrotix.util.props.SpreadsheetAddress;

/** Host stand-in: ExcelNamedRange of the workflow platform, a name of a workbook and the range it refers to. */
public class ExcelNamedRange
{
	private final SpreadsheetAddress spreadsheetAddress;
	private final String sheet;
	private final String address;
	private final Excel.RangeType type;

	/**
	 * @param spreadsheetAddress the name, after its sheet for a name of a sheet's scope
	 * @param sheet the sheet of the range
	 * @param address the range's cells on that sheet ("$A$1:$E$1")
	 */
	public ExcelNamedRange(SpreadsheetAddress spreadsheetAddress, String sheet, String address, Excel.RangeType type)
	{
		this.spreadsheetAddress = spreadsheetAddress;
		this.sheet = sheet;
		this.address = address;
		this.type = type;
	}

	public SpreadsheetAddress getSpreadsheetAddress()
	{
		return spreadsheetAddress;
	}

	public String getSheet()
	{
		return sheet;
	}

	public String getAddress()
	{
		return address;
	}

	public Excel.RangeType getType()
	{
		return type;
	}
}
