package it.velrotix.plaf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Host stand-in: PlainTableHeaderRenderer of the workflow platform, a flat column header with a thin shadow line. */
public class PlainTableHeaderRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private Color lineColor = LookAndFeelUtils.CONTROL_SHADOW_COLOR;

	public PlainTableHeaderRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/** @param lineColor the colour of the line */
	public PlainTableHeaderRenderer(Color lineColor)
	{
		this();
		this.lineColor = lineColor;
	}

	/** Draws no line along the top of the header; this renderer draws none there already. */
	public void hideTopBorder()
	{
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, lineColor));
		return this;
	}
}
