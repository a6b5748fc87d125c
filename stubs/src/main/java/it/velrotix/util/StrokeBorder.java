package it.velrotix.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.AbstractBorder;

/** Host stand-in: StrokeBorder of the workflow platform, a rectangle border drawn with a stroke. */
public class StrokeBorder extends AbstractBorder
{
	private final Stroke stroke;
	private final Color color;

	public StrokeBorder(Stroke stroke, Color color)
	{
		this.stroke = stroke;
		this.color = color;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setStroke(stroke);
		g2.setColor(color);
		int w = (int) Math.ceil(getWidth());
		g2.drawRect(x + w / 2, y + w / 2, width - w, height - w);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		int w = (int) Math.ceil(getWidth());
		insets.set(w, w, w, w);
		return insets;
	}

	private float getWidth()
	{
		return stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1f;
	}
}
