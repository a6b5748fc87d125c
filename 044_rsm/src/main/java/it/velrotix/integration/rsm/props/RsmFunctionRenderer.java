/*
 * Draws a table cell for a property that holds an RsmFunction. The renderer, set up by the
 * DefaultPropertyRenderer call, gets the function's name as its text and is placed in a panel
 * beside an icon label. The panel, not the renderer, is returned as the cell. One panel and label
 * are reused for every cell, so each call resets the text, tooltip, icon state, border and
 * background.
 */
package it.velrotix.integration.rsm.props;

import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Shows an RSM function property as its editor does: the function's name, with the RSM icon of the
 * editor's button beside it.
 */
public class RsmFunctionRenderer extends DefaultPropertyRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * Built once with the renderer and icon added in the constructor, and returned for every cell.
     */
    private final JPanel comp = new JPanel(new GridBagLayout());
    private final JLabel icon = new JLabel(RsmNode.ICON16);

    public RsmFunctionRenderer() {
        super();
        // The text fills column 0 and takes all spare width (weight 1). The icon stays at its size
        // in column 1 on the east, padded 2 pixels in width.
        comp.add(this, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        comp.add(icon, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 2, 0));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The focus border goes on the panel instead of the renderer, so it surrounds both the
        // text and the icon.
        setBorder(BorderFactory.createEmptyBorder());
        comp.setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : NO_FOCUS_BORDER);
        // The cell value is the Property itself; the function is its value object.
        Property property = (Property) value;
        RsmFunction function = (RsmFunction) property.getValueAsObject();
        setText(function == null ? "" : function.getName());
        // With no function, the text is empty and a null tooltip removes any tooltip left from an
        // earlier cell.
        setToolTipText(function == null ? null : property.getValueAsText());
        // The icon is greyed when the property is not editable or is disabled.
        icon.setEnabled(property.isEditable() && property.isEnabled());
        // The panel takes the background the renderer got from the call above, selection colour
        // included.
        comp.setBackground(getBackground());
        return comp;
    }
}
