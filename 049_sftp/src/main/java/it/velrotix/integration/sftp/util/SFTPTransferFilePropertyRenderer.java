/*
 * Renders a file path property as a left-aligned label inside a panel, drawing the focus border
 * only on the focused cell. A File value shows its absolute path, any other value is cast to
 * String, and the same text becomes the tooltip so paths cut off by the column width can still be
 * read. One panel and label are reused for every cell.
 */
package it.velrotix.integration.sftp.util;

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

/**
 * SFTPTransferFilePropertyRenderer
 */
public class SFTPTransferFilePropertyRenderer implements TableCellRenderer {
        
        private final JPanel comp;
        private final JLabel iconLabel;
    
        public SFTPTransferFilePropertyRenderer() {
            super();
            comp = new JPanel();
            comp.setLayout(new GridBagLayout());
            iconLabel = new JLabel();
            // The label keeps its natural size at the west edge with a one-pixel right inset.
            comp.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 1), 0, 0));
        }
    
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            if (hasFocus) {
                comp.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                comp.setBorder(DefaultPropertyRenderer.NO_FOCUS_BORDER);
            }
            // Only File, String or null values are accepted here; any other type fails the cast.
            String prop = value instanceof File ? ((File) value).getAbsolutePath() : (String) value;
            this.iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            try { 
                iconLabel.setText(prop);
            } catch (Exception ex) { 
                iconLabel.setText("");
            }
            comp.setToolTipText(prop);
            return comp;
        }
}
