package it.velrotix.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Host stand-in: FrontierFileFilter of the workflow platform, a file chooser filter on one file name ending. */
public class FrontierFileFilter extends FileFilter
{
	private final String extension;
	private final String description;

	/** @param extension the ending, with its dot (".myn") */
	public FrontierFileFilter(String extension, String description)
	{
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	@Override
	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
