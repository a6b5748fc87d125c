package it.velrotix.textfile.anchor;

import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: RelativeAnchor, the start of a token found from the place of the parent anchor: rows lines
 * below it, the columns-th (from 0) token at or after the parent's column when rows is 0, of the whole line
 * otherwise. Attributes rows and columns.
 */
public class RelativeAnchor extends Anchor
{
	private final int rows;
	private final int columns;

	public RelativeAnchor(Anchor parent, int rows, int columns)
	{
		super(parent);
		this.rows = rows;
		this.columns = columns;
	}

	public RelativeAnchor(XMLElement xml) throws Exception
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
		int line = from.line + rows;
		if (line >= lines.size())
		{
			return null;
		}
		List<int[]> tokens = tokens(lines.get(line));
		int index = (rows == 0 ? tokenIndex(lines.get(line), from.column) : 0) + columns;
		return index < tokens.size() ? new Position(line, tokens.get(index)[0]) : null;
	}

	@Override
	public String toString()
	{
		return getParent() + ", +" + rows + " lines, +" + columns + " tokens";
	}
}
