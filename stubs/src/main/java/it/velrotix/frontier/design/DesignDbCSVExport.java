package it.velrotix.frontier.design;

/** Host stand-in: DesignDbCSVExport, the saver of a design database as a CSV file; here as the database's text (see DesignDBSaver). */
public class DesignDbCSVExport extends DesignDBSaver
{
	public DesignDbCSVExport()
	{
	}

}
