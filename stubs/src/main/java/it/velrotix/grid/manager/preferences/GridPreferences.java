package it.velrotix.grid.manager.preferences;

import java.io.File;

/** Host stand-in: GridPreferences, the grid settings; the shared directory is the system temporary directory. */
public class GridPreferences
{
	private static final GridPreferences INSTANCE = new GridPreferences();

	private final File sharedDir = new File(System.getProperty("java.io.tmpdir"));

	public static GridPreferences getInstance()
	{
		return INSTANCE;
	}

	/** @return the directory the grid machines share */
	public File getSharedDir()
	{
		return sharedDir;
	}
}
