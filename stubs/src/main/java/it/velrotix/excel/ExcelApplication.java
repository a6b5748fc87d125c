package it.velrotix.excel;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.DispatchEvents;
import it.velrotix.activex.Variant;

/** Host stand-in: ExcelApplication of the workflow platform, the Excel.Application COM object (see standin.com.ExcelServer). */
public class ExcelApplication extends ActiveXAdapter
{
	public ExcelApplication() throws ActiveXException
	{
		super(ActiveXObjectBuilderFactory.defaultBuilder().newDispatch("Excel.Application"));
	}

	/** @return the folder of Excel's program */
	public String getPath() throws ActiveXException
	{
		return callMethod("Path").getString();
	}

	public void setVisible(boolean visible) throws ActiveXException
	{
		putBooleanProperty("Visible", visible);
	}

	/** @return the result of the macro args[0] run with the other arguments */
	public Variant run(Object[] args) throws ActiveXException
	{
		return callMethod("Run", args);
	}

	/** Fails once Excel has quit. */
	public boolean isAlive() throws ActiveXException
	{
		return Boolean.TRUE.equals(callMethod("Ready").getValue());
	}

	public Workbooks getWorkbooks()
	{
		return new Workbooks();
	}

	/** @return the sink joined to the application's events (the ProgID's type library is not read here) */
	public DispatchEvents newDispatchEvents(Object sink, String progId, String typeLibLocation)
	{
		return new DispatchEvents(sink);
	}

	public void quit() throws ActiveXException
	{
		callMethod("Quit");
	}
}
