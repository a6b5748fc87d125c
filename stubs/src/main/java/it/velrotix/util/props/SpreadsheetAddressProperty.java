package it.velrotix.util.props;

/** Host stand-in: SpreadsheetAddressProperty of the workflow platform, a property holding a spreadsheet address. */
public interface SpreadsheetAddressProperty extends Property
{
	SpreadsheetAddress getValue();

	void setValue(SpreadsheetAddress value);

	/** Sets the address of the sheet's cells from cell to endCell (null: the one cell). */
	void setValue(String worksheet, String cell, String endCell);

	/** @return the kind of spreadsheet of the addresses (see SpreadsheetAddress) */
	int getSpreadsheet();

	String getKey();

	/** @return the worksheet of the address, null for no address */
	String getWorksheet();

	/** @return the first cell of the address (or its name), null for no address */
	String getCell();

	/** @return the last cell of a range, null for one cell, a name or no address */
	String getEndCell();
}
