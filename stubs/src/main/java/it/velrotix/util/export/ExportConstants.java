package it.velrotix.util.export;

/** Host stand-in: ExportConstants of the workflow platform, the file types the host knows. */
public class ExportConstants
{
	/** A MATLAB script. */
	public static final FileFormat MATLAB_FORMAT = new FileFormat("MATLAB Script (*.m)", "m", null, false);
	/** Excel workbooks: the binary, Open XML, macro-enabled Open XML and Excel 97-2003 forms. */
	public static final FileFormat XLSB_FORMAT = new FileFormat("Excel Binary Workbook (*.xlsb)", "xlsb", null, false);
	public static final FileFormat XLSX_FORMAT = new FileFormat("Excel Workbook (*.xlsx)", "xlsx", null, false);
	public static final FileFormat XLSM_FORMAT = new FileFormat("Excel Macro-Enabled Workbook (*.xlsm)", "xlsm", null, false);
	public static final FileFormat XLS_FORMAT = new FileFormat("Excel 97-2003 Workbook (*.xls)", "xls", null, false);
	/** Design databases: the host's serialized (OBJ), DES and DDB forms, and CSV. */
	public static final FileFormat OBJ_FORMAT = new FileFormat("Design database (*.obj)", "obj", null, false);
	public static final FileFormat DES_FORMAT = new FileFormat("Design database (*.des)", "des", null, false);
	public static final FileFormat DDB_FORMAT = new FileFormat("Design database (*.ddb)", "ddb", null, false);
	public static final FileFormat CSV_FORMAT = new FileFormat("CSV file (*.csv)", "csv", null, false);
	/** An XML file (a MADYMO input deck). */
	public static final FileFormat XML_FORMAT = new FileFormat("XML file (*.xml)", "xml", null, false);
	/** A workflow project: a zip with the workflow (geometry.xml), its introspection and its nodes' files. */
	public static final FileFormat PRC_FORMAT = new FileFormat("Workflow project (*.prj)", "prj", null, false);
}
