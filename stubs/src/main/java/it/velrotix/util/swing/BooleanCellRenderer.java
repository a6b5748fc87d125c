package it.velrotix.util.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Host stand-in: BooleanCellRenderer of the workflow platform, shows a Boolean cell as a centred check box. */
public class BooleanCellRenderer extends JCheckBox implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public BooleanCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		setSelected(Boolean.TRUE.equals(value));
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
