package it.velrotix.util.props;

/** Host stand-in: SpreadsheetAddressProperty of the workflow platform, a property holding a spreadsheet address. */
public interface SpreadsheetAddressProperty extends Property
{
	SpreadsheetAddress getValue();

	void setValue(SpreadsheetAddress value);
}
