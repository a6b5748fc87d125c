package it.velrotix.frontier.design;

/** Host stand-in: SaveDesignDBObject, the saver of a design database as the host's DDB form; here as the database's text (see DesignDBSaver). */
public class SaveDesignDBObject extends DesignDBSaver
{
	public SaveDesignDBObject()
	{
	}

}
