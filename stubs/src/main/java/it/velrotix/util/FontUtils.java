package it.velrotix.util;

import java.awt.Font;

import javax.swing.UIManager;

/** Host stand-in: FontUtils of the workflow platform, the look-and-feel's label font in a given size. */
public class FontUtils
{
	private FontUtils()
	{
	}

	/** @return the label font, plain, of that size */
	public static Font getFont(int size)
	{
		Font font = UIManager.getFont("Label.font");
		return (font != null ? font : new Font(Font.DIALOG, Font.PLAIN, size)).deriveFont(Font.PLAIN, size);
	}

	/** @return the label font, bold, of that size */
	public static Font getFontBold(int size)
	{
		return getFont(size).deriveFont(Font.BOLD);
	}
}
