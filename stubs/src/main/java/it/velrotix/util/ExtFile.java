package it.velrotix.util;

import java.io.File;
import java.io.IOException;

/** Host stand-in: ExtFile of the workflow platform, a File that copies itself. */
public class ExtFile extends File
{
	private static final long serialVersionUID = 1L;

	public ExtFile(String pathname)
	{
		super(pathname);
	}

	public ExtFile(File parent, String child)
	{
		super(parent, child);
	}

	public ExtFile(String parent, String child)
	{
		super(parent, child);
	}

	/** Copies this file to the target, replacing it. */
	public void copyTo(File target) throws IOException
	{
		IOUtils.copyFile(this, target);
	}

	/** Copies this directory and everything below it to the target directory, replacing existing files. */
	public void copyAllTo(File target) throws IOException
	{
		IOUtils.copyDirectory(this, target);
	}
}
