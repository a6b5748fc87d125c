package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: SpreadsheetAddressPropertyImpl of the workflow platform, a spreadsheet address property, edited as text. */
public class SpreadsheetAddressPropertyImpl extends AbstractProperty implements SpreadsheetAddressProperty
{
	private final int spreadsheet;
	private SpreadsheetAddress value;

	/** @param spreadsheet the kind of spreadsheet of the addresses (see SpreadsheetAddress) */
	public SpreadsheetAddressPropertyImpl(String id, String label, int spreadsheet)
	{
		super(id, null, label);
		this.spreadsheet = spreadsheet;
	}

	public SpreadsheetAddress getValue()
	{
		return value;
	}

	public void setValue(SpreadsheetAddress value)
	{
		setValueAsObject(value);
	}

	public void setValue(String worksheet, String cell, String endCell)
	{
		setValue(new SpreadsheetAddress(spreadsheet, SpreadsheetAddress.encode(spreadsheet, worksheet, cell, endCell)));
	}

	public int getSpreadsheet()
	{
		return spreadsheet;
	}

	public String getKey()
	{
		return getId();
	}

	public String getWorksheet()
	{
		return value == null ? null : value.getWorksheet();
	}

	public String getCell()
	{
		return value == null ? null : value.getCell().split(":")[0];
	}

	public String getEndCell()
	{
		String[] cells = value == null ? new String[0] : value.getCell().split(":");
		return cells.length > 1 ? cells[1] : null;
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value == null ? "" : value.getAddress();
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (SpreadsheetAddress) value;
	}

	/** An empty text sets no address. */
	protected void innerSetValueAsText(String text)
	{
		this.value = text == null || text.trim().isEmpty() ? null : new SpreadsheetAddress(spreadsheet, text.trim());
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof SpreadsheetAddress;
	}

	public boolean isLegalText(String text)
	{
		return true;
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
