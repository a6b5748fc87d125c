package it.velrotix.openoffice.uno;

import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XNamedRanges;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

/** Host stand-in: SpreadsheetDocument of the host's OpenOffice wrapper, a spreadsheet document loaded in the office. */
public class SpreadsheetDocument
{
	private final XComponent component;

	public SpreadsheetDocument(XComponent component)
	{
		this.component = component;
	}

	/** Closes the document (disposes it where it cannot be closed). */
	public void dispose() throws Exception
	{
		XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, component);
		if (closeable != null)
			closeable.close(true);
		else
			component.dispose();
	}

	public NamedRanges getNamedRanges() throws Exception
	{
		XPropertySet props = UnoRuntime.queryInterface(XPropertySet.class, component);
		return new NamedRanges(UnoRuntime.queryInterface(XNamedRanges.class, props.getPropertyValue("NamedRanges")));
	}

	public Spreadsheets getSheets()
	{
		return new Spreadsheets(UnoRuntime.queryInterface(XSpreadsheetDocument.class, component).getSheets());
	}

	public XModel getXModel()
	{
		return UnoRuntime.queryInterface(XModel.class, component);
	}

	public XStorable getXStorable()
	{
		return UnoRuntime.queryInterface(XStorable.class, component);
	}
}
