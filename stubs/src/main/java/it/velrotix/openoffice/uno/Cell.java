package it.velrotix.openoffice.uno;

import com.sun.star.table.XCell;
import com.sun.star.text.XText;
import com.sun.star.uno.UnoRuntime;

/** Host stand-in: Cell of the host's OpenOffice wrapper, one cell: its number or its text. */
public class Cell
{
	private final XCell cell;

	public Cell(XCell cell)
	{
		this.cell = cell;
	}

	public void setValue(double value)
	{
		cell.setValue(value);
	}

	public double getValue()
	{
		return cell.getValue();
	}

	public void setString(String value)
	{
		UnoRuntime.queryInterface(XText.class, cell).setString(value);
	}

	public String getString()
	{
		return UnoRuntime.queryInterface(XText.class, cell).getString();
	}
}
