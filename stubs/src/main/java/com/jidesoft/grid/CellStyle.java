package com.jidesoft.grid;

import java.awt.Color;

/** Stand-in for JIDE Grids' commercial CellStyle: the colours, font style and tool tip of one cell (null: the table's). */
public class CellStyle
{
	private Color foreground;
	private Color selectionForeground;
	private int fontStyle = -1;
	private String toolTipText;

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}

	public Color getSelectionForeground()
	{
		return selectionForeground;
	}

	public void setSelectionForeground(Color selectionForeground)
	{
		this.selectionForeground = selectionForeground;
	}

	/** @return the Font style, -1 for the table's */
	public int getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(int fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public String getToolTipText()
	{
		return toolTipText;
	}

	public void setToolTipText(String toolTipText)
	{
		this.toolTipText = toolTipText;
	}
}
