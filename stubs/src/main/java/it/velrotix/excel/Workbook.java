package it.velrotix.excel;

import java.io.File;
import java.util.List;

/** Host stand-in: Workbook of the workflow platform, an open workbook with its VBA project (held in memory here). */
public class Workbook
{
	/** The GUID of the type library "Microsoft Visual Basic for Applications Extensibility 5.3". */
	public static final String MS_VBA_EXTENSIBILITY_5_3 = "{0002E157-0000-0000-C000-000000000046}";
	/** The GUID of the type library "Microsoft Forms 2.0 Object Library". */
	public static final String MS_FORMS_2_0_OBJECT_LIBRARY = "{0D452EE1-E08F-101A-852E-02608C4D0BB4}";

	private final File file;
	private final VBProject vbProject = new VBProject();
	private boolean open = true;

	Workbook(File file)
	{
		this.file = file;
	}

	/** Whether the workbook's automatic macros run (the stand-in runs none). */
	public void setAutoMacros(boolean autoMacros)
	{
	}

	public VBProject getVBProject()
	{
		return vbProject;
	}

	/** @return the code name of the workbook's own module */
	public String getCodeName()
	{
		return VBComponents.THIS_WORKBOOK;
	}

	/** @return the workbook's name; fails once it is closed */
	public String getName()
	{
		if (!open)
			throw new IllegalStateException("The workbook is closed");
		return file.getName();
	}

	/** @return a name for the selection form that no component of the list has */
	public String getFormName(List<String> names)
	{
		return unique("SelectionForm", names);
	}

	/** @return a name for the selection module that no component of the list has */
	public String getModuleName(List<String> names)
	{
		return unique("SelectionModule", names);
	}

	/** @return a name for the form resizer class that no component of the list has */
	public String getCFormResizerName(List<String> names)
	{
		return unique("CFormResizer", names);
	}

	/** Closes the workbook. */
	public void close()
	{
		open = false;
	}

	public void safeRelease()
	{
	}

	private static String unique(String base, List<String> names)
	{
		String name = base;
		for (int i = 1; names.contains(name); i++)
			name = base + i;
		return name;
	}
}
