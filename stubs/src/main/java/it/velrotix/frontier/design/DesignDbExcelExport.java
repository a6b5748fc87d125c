package it.velrotix.frontier.design;

/** Host stand-in: DesignDbExcelExport, the saver of a design database as an Excel workbook; here as the database's text (see DesignDBSaver). */
public class DesignDbExcelExport extends DesignDBSaver
{
	public DesignDbExcelExport()
	{
	}

}
