/*
 * Applies only a style's foreground, font style and tooltip; unlike JIDE's CellStyleTable, its
 * background and border go unused.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/** Stand-in for JIDE Grids' commercial CellStyleTable: a table that draws each cell with the style its StyleModel gives. */
public class CellStyleTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public CellStyleTable(TableModel model)
	{
		super(model);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component component = super.prepareRenderer(renderer, row, column);
		if (getModel() instanceof StyleModel && ((StyleModel) getModel()).isCellStyleOn())
		{
			CellStyle style = ((StyleModel) getModel()).getCellStyleAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
			boolean selected = isCellSelected(row, column);
			if (style != null)
			{
				if (!selected && style.getForeground() != null)
					component.setForeground(style.getForeground());
				if (selected && style.getSelectionForeground() != null)
					component.setForeground(style.getSelectionForeground());
				if (style.getFontStyle() >= 0)
					component.setFont(component.getFont().deriveFont(style.getFontStyle()));
				if (component instanceof JComponent)
					((JComponent) component).setToolTipText(style.getToolTipText());
			}
		}
		return component;
	}
}
