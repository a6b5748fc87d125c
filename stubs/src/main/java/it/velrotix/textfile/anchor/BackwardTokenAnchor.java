package it.velrotix.textfile.anchor;

import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: BackwardTokenAnchor, the place just after the occurrence-th (from 1) occurrence of a text,
 * searched back from the place of the parent anchor. Attributes token and occurrence.
 */
public class BackwardTokenAnchor extends Anchor
{
	private final String token;
	private final int occurrence;

	public BackwardTokenAnchor(XMLElement xml) throws Exception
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

	@Override
	protected Position locate(List<String> lines, Position from)
	{
		int found = 0;
		for (int line = Math.min(from.line, lines.size() - 1); line >= 0; line--)
		{
			String text = lines.get(line);
			int at = text.lastIndexOf(token, (line == from.line ? from.column : text.length()) - token.length());
			while (at >= 0)
			{
				if (++found == occurrence)
				{
					return new Position(line, at + token.length());
				}
				at = at == 0 ? -1 : text.lastIndexOf(token, at - 1);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "\"" + token + "\" #-" + occurrence;
	}
}
