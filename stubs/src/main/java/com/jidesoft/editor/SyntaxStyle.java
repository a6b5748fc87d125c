package com.jidesoft.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/** Stand-in for JIDE's commercial SyntaxStyle (not in jide-oss): the colours, font style and effect of a kind of token. */
public class SyntaxStyle
{
	private Color foreground;
	private Color background;
	private Color effectColor;
	private Color stripeColor;
	private int fontStyle = Font.PLAIN;
	private int effect;

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color color)
	{
		background = color;
	}

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color color)
	{
		foreground = color;
	}

	public int getEffect()
	{
		return effect;
	}

	public void setEffect(int effect)
	{
		this.effect = effect;
	}

	public Color getEffectColor()
	{
		return effectColor;
	}

	public void setEffectColor(Color color)
	{
		effectColor = color;
	}

	public Color getStripeColor()
	{
		return stripeColor;
	}

	public void setStripeColor(Color color)
	{
		stripeColor = color;
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(int fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public boolean isBold()
	{
		return (fontStyle & Font.BOLD) != 0;
	}

	public boolean isItalic()
	{
		return (fontStyle & Font.ITALIC) != 0;
	}

	public boolean isPlain()
	{
		return fontStyle == Font.PLAIN;
	}

	/** @return the font in this style */
	public Font getStyledFont(Font font)
	{
		return font.deriveFont(fontStyle);
	}

	public FontMetrics getFontMetrics(Font font, Graphics g)
	{
		return g.getFontMetrics(getStyledFont(font));
	}

	/** Sets the graphics' font and colour to this style's. */
	public void setGraphicsFlags(Graphics graphics, Font font)
	{
		graphics.setFont(getStyledFont(font));
		if (foreground != null)
			graphics.setColor(foreground);
	}

}
