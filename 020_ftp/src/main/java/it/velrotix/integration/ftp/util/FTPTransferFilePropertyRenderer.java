/*
 * Renders a file-path cell as label text in a panel, showing File values as absolute paths and
 * also setting the text as the tooltip.
 */
package it.velrotix.integration.ftp.util;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class FTPTransferFilePropertyRenderer implements TableCellRenderer {

	private final JPanel comp;
	private final JLabel iconLabel;

	public FTPTransferFilePropertyRenderer() {
		comp = new JPanel();
		comp.setLayout(new GridBagLayout());
		iconLabel = new JLabel();
		comp.add(iconLabel,  new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.WEST,
				GridBagConstraints.NONE,new Insets(0,0,0,1),0,0));
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		if(hasFocus) {
			// A focused cell gets the look-and-feel focus border, and an unfocused one gets the
			// shared no-focus border, so the cell size stays stable.
			comp.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        } else {
			comp.setBorder(DefaultPropertyRenderer.NO_FOCUS_BORDER);
        }

		comp.setBackground(table.getBackground());
		// A null value gives an empty label and no tooltip. A non-String, non-File value fails the
		// cast.
		String prop = value instanceof File ? ((File)value).getAbsolutePath() : (String) value;
		iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);

		try {
			iconLabel.setText(prop);
		} catch (Exception ex) {
			iconLabel.setText("");
		}
		comp.setToolTipText(prop);

		return comp;
	}
}
