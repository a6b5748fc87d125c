package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.util.Resources;

import java.io.File;

/**
 * Stand-in for the Excel COM automation server (ProgID Excel.Application): Path is the folder of the program
 * "excel.exe" that the host's lookup finds (stubs/bin/excel.exe opens the workbook in LibreOffice Calc); there is
 * no VBA engine, so Run (a macro) fails; Quit ends the server, after which Ready fails.
 */
public class ExcelServer extends Dispatch
{
	private boolean running = true;

	public ExcelServer(String progId)
	{
		super(progId);
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		if (!running)
			throw new ActiveXException(getProgId() + " has quit");
		switch (name.toLowerCase())
		{
		case "path":
			File excel = Resources.getGlobalFile("excel.exe");
			if (excel == null)
				throw new ActiveXException("excel.exe is not installed");
			return excel.getAbsoluteFile().getParent();
		case "run":
			throw new ActiveXException("The Excel stand-in runs no VBA: macro " + args[0] + " was not run");
		case "ready":
			return Boolean.TRUE;
		case "quit":
			running = false;
			return null;
		default:
			return super.invoke(name, args);
		}
	}

	@Override
	public void put(String name, Object value) throws ActiveXException
	{
		if (!"visible".equalsIgnoreCase(name))
			super.put(name, value);
	}
}
