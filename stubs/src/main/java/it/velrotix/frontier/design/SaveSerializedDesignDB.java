package it.velrotix.frontier.design;

import java.io.File;

/** Host stand-in: SaveSerializedDesignDB, the saver of a design database as the host's serialized form (OBJ); here as the database's text (see DesignDBSaver). */
public class SaveSerializedDesignDB extends DesignDBSaver
{
	public SaveSerializedDesignDB()
	{
	}

	/** A saver to that file; the component is the parent of the host's progress dialog (none here). */
	public SaveSerializedDesignDB(File file, java.awt.Component parent)
	{
		super(file);
	}
}
