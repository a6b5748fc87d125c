package com.jidesoft.editor;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JIDE's commercial SyntaxStyleSchema (not in jide-oss): the styles of a code editor, by token kind. */
public class SyntaxStyleSchema
{
	private final List<SyntaxStyle> styles = new ArrayList<SyntaxStyle>();

	public int getStyleCount()
	{
		return styles.size();
	}

	public SyntaxStyle getStyleByIndex(int index)
	{
		return styles.get(index);
	}

	/** @return the style of the token kind, null when none was set */
	public SyntaxStyle getStyle(int index)
	{
		return index < styles.size() ? styles.get(index) : null;
	}

	public void setStyleByIndex(int index, SyntaxStyle style)
	{
		while (styles.size() <= index)
			styles.add(null);
		styles.set(index, style);
	}

	public void addStyle(int index, SyntaxStyle style)
	{
		setStyleByIndex(index, style);
	}
}
