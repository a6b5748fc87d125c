package it.velrotix.frontier.design;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Host stand-in: OpenSerializedDesignDB, the reader of a design database saved by SaveSerializedDesignDB (its text here). */
public class OpenSerializedDesignDB
{
	private final File file;

	/** A reader of that file; the component is the parent of the host's progress dialog (none here). */
	public OpenSerializedDesignDB(File file, java.awt.Component parent)
	{
		this.file = file;
	}

	/** @return the database the file holds */
	public FrontierDesignDB opendSerializedDesignDB() throws IOException
	{
		return FrontierDesignDB.parse(null, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}
}
