package it.velrotix.textfile.anchor;

import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: BackwardRelativeAnchor, the start of a token found from the place of the parent anchor
 * looking back: rows lines above it, the columns-th (from 0) token before the parent's token when rows is 0,
 * counted from the end of the line otherwise. Attributes rows and columns.
 */
public class BackwardRelativeAnchor extends Anchor
{
	private final int rows;
	private final int columns;

	public BackwardRelativeAnchor(XMLElement xml) throws Exception
	{
		super(xml);
		rows = xml.getIntAttribute("rows", 0);
		columns = xml.getIntAttribute("columns", 0);
	}

	@Override
	protected void writeAttributes(XMLElement xml)
	{
		xml.setIntAttribute("rows", rows);
		xml.setIntAttribute("columns", columns);
	}

	@Override
	protected Position locate(List<String> lines, Position from)
	{
		int line = from.line - rows;
		if (line < 0 || line >= lines.size())
		{
			return null;
		}
		List<int[]> tokens = tokens(lines.get(line));
		int index = (rows == 0 ? tokenIndex(lines.get(line), from.column) : tokens.size()) - 1 - columns;
		return index >= 0 && index < tokens.size() ? new Position(line, tokens.get(index)[0]) : null;
	}

	@Override
	public String toString()
	{
		return "-" + rows + " lines, -" + columns + " tokens";
	}
}
