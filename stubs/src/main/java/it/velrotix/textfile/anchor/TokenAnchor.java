/*
 * Searches forward from the parent's column, counting overlapping matches of the token line by
 * line, and returns the column just past the chosen match.
 */
package it.velrotix.textfile.anchor;

import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: TokenAnchor, the place just after the occurrence-th (from 1) occurrence of a text, searched
 * forward from the place of the parent anchor. Attributes token and occurrence.
 */
public class TokenAnchor extends Anchor
{
	private final String token;
	private final int occurrence;

	public TokenAnchor(Anchor parent, String token, int occurrence)
	{
		super(parent);
		this.token = token;
		this.occurrence = occurrence;
	}

	public TokenAnchor(XMLElement xml) throws Exception
	{
		super(xml);
		token = xml.getStringAttribute("token");
		occurrence = xml.getIntAttribute("occurrence", 1);
	}

	@Override
	protected void writeAttributes(XMLElement xml)
	{
		xml.setStringAttribute("token", token);
		xml.setIntAttribute("occurrence", occurrence);
	}

	public String getToken()
	{
		return token;
	}

	public int getOccurrence()
	{
		return occurrence;
	}

	@Override
	protected Position locate(List<String> lines, Position from)
	{
		int found = 0;
		int column = from.column;
		for (int line = from.line; line < lines.size(); line++, column = 0)
		{
			int at = lines.get(line).indexOf(token, column);
			while (at >= 0)
			{
				if (++found == occurrence)
				{
					return new Position(line, at + token.length());
				}
				at = lines.get(line).indexOf(token, at + 1);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return (getParent() instanceof StartOfFileAnchor ? "" : getParent() + ", ") + "\"" + token + "\" #" + occurrence;
	}
}
