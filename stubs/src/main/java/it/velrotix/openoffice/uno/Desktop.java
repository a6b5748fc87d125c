package it.velrotix.openoffice.uno;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.io.IOException;

/** Host stand-in: Desktop of the host's OpenOffice wrapper, an office's com.sun.star.frame.Desktop over UNO. */
public class Desktop
{
	private final XComponentLoader loader;

	/** @param desktop the office's Desktop service */
	public Desktop(Object desktop)
	{
		loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
	}

	/** @return the office URL of the file, "file:///..." */
	public static String toURL(File file)
	{
		return file.getAbsoluteFile().toURI().toString().replaceFirst("^file:/+", "file:///");
	}

	/** Loads the spreadsheet file with the load properties, in a new frame. */
	public SpreadsheetDocument loadSpreadsheetFromURL(File spreadsheet, PropertyValue[] loadProps) throws Exception
	{
		XComponent component = loader.loadComponentFromURL(toURL(spreadsheet), "_blank", 0, loadProps);
		if (component == null)
			throw new IOException("Cannot load " + spreadsheet);
		return new SpreadsheetDocument(component);
	}
}
