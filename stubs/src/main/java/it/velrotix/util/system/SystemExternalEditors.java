package it.velrotix.util.system;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/** Host stand-in: SystemExternalEditors of the workflow platform, which opens files in the system's own programs. */
public class SystemExternalEditors
{
	/** Opens the file with the program the desktop associates with it. */
	public static void openFile(File file) throws IOException
	{
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			throw new IOException("No desktop program opens " + file);
		}
		Desktop.getDesktop().open(file);
	}
}
