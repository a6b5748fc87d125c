package it.velrotix.frontier.design;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Host stand-in: DesignDBSaver, what writes a design database to a file in one of the host's formats. Every
 * format of this stand-in is the database's text (see FrontierDesignDB); a saver made without a file is given
 * one by the action that uses it ({@link #setFile}). Closing it again does nothing.
 */
public class DesignDBSaver
{
	private File file;
	private Writer writer;

	public DesignDBSaver()
	{
	}

	public DesignDBSaver(File file)
	{
		this.file = file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	/** Writes the database to the file. */
	public void write(FrontierDesignDB db) throws IOException
	{
		writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8);
		db.write(writer);
	}

	public void close() throws IOException
	{
		if (writer != null)
		{
			writer.close();
			writer = null;
		}
	}
}
