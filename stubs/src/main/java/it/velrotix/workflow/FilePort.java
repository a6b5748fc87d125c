package it.velrotix.workflow;

import java.io.File;

import nanoxml.XMLElement;

/** Host stand-in: FilePort, a named port carrying a file. */
public class FilePort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public FilePort(String name)
	{
		super(File.class, name);
	}

	public FilePort(XMLElement xml) throws ClassNotFoundException
	{
		super(xml);
	}
}
