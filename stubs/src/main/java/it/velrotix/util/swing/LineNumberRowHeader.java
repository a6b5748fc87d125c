package it.velrotix.util.swing;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Host stand-in: LineNumberRowHeader of the workflow platform, the row numbers (1, 2, ...) beside a table's rows. */
public class LineNumberRowHeader extends JList<Integer>
{
	private static final long serialVersionUID = 1L;

	private int offset;

	/** @param offset added to each row's number */
	public LineNumberRowHeader(JTable table, int offset)
	{
		this(table);
		this.offset = offset;
	}

	/** Draws a line along the left edge of the numbers, or none. */
	public void setLeftBorderVisible(boolean visible)
	{
		setBorder(visible ? javax.swing.BorderFactory.createMatteBorder(0, 1, 0, 0, getForeground()) : null);
	}

	/** Sets the width of the row numbers' column. */
	public void setWidth(int width)
	{
		setFixedCellWidth(width);
	}

	public LineNumberRowHeader(final JTable table)
	{
		final AbstractListModel<Integer> model = new AbstractListModel<Integer>()
		{
			private static final long serialVersionUID = 1L;

			public int getSize()
			{
				return table.getRowCount();
			}

			public Integer getElementAt(int index)
			{
				return index + 1 + offset;
			}
		};
		setModel(model);
		setFixedCellHeight(table.getRowHeight());
		setFixedCellWidth(32);
		setFocusable(false);
		setBackground(table.getTableHeader().getBackground());
		table.getModel().addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				setModel(new javax.swing.DefaultListModel<Integer>());
				setModel(model);
			}
		});
	}
}
