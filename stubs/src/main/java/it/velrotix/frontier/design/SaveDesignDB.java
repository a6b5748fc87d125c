package it.velrotix.frontier.design;

/** Host stand-in: SaveDesignDB, the saver of a design database as the host's DES form; here as the database's text (see DesignDBSaver). */
public class SaveDesignDB extends DesignDBSaver
{
	public SaveDesignDB()
	{
	}

}
