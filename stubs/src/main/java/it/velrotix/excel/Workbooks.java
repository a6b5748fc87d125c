package it.velrotix.excel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Host stand-in: Workbooks of the workflow platform, the workbooks open in an Excel application. */
public class Workbooks
{
	private final List<Workbook> open = new ArrayList<Workbook>();

	public Workbook openWorkbook(File file) throws FileNotFoundException
	{
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		Workbook workbook = new Workbook(file);
		open.add(workbook);
		return workbook;
	}

	/** Closes every open workbook. */
	public void close()
	{
		for (Workbook workbook : open)
			workbook.close();
		open.clear();
	}

	public void safeRelease()
	{
	}
}
