package com.jidesoft.grid;

/**
 * Stand-in for com.jidesoft.grid.EditorContext of the commercial JIDE Grids (not in jide-oss): the name
 * under which a cell's editor is looked up; the stand-in tables use the default one.
 */
public class EditorContext
{
	public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

	private final String name;

	public EditorContext(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
