package it.velrotix.textfile.anchor;

import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: StartOfFileAnchor, the first column of the first line of a file; the root of every anchor
 * chain.
 */
public class StartOfFileAnchor extends Anchor
{
	public StartOfFileAnchor()
	{
		super((Anchor) null);
	}

	public StartOfFileAnchor(XMLElement xml) throws Exception
	{
		super(xml);
	}

	@Override
	protected Position locate(List<String> lines, Position from)
	{
		return new Position(0, 0);
	}

	@Override
	public String toString()
	{
		return "start of file";
	}
}
