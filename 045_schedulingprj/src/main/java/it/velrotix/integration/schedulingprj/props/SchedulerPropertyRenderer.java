/*
 * Renders a scheduler property cell as a panel that holds the inherited text renderer, a scheduler
 * icon and a reset icon, in the same layout as the editor. The same component instance is reused
 * for every cell. For that reason, each render call refills the text, the focus border, the reset
 * icon's visibility and the icons' enabled state from the property's XML value.
 */
package it.velrotix.integration.schedulingprj.props;

import it.velrotix.frontier.workflow.SchedulerNode;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;

import nanoxml.XMLElement;

public class SchedulerPropertyRenderer extends DefaultPropertyRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * The panel handed back to the table; the renderer itself sits inside it at column 0.
     */
    private final JPanel comp = new JPanel();
    private final JLabel icon;
    private final JLabel deleteIcon;
    
    public SchedulerPropertyRenderer() {
        super();
        comp.setLayout(new GridBagLayout());
        comp.add(this, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        icon = new JLabel(SchedulerNode.ICON_16);
        comp.add(icon, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 2, 0));
        deleteIcon = new JLabel(SwingUtils.ICON_RESET_SMALL);
        comp.add(deleteIcon, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 2, 0));
        // Made visible for a cell only when that cell has a default scheduler.
        deleteIcon.setVisible(false);
    }

    public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row,
            final int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        // The inner label's border is cleared, and the focus or no-focus border goes on the outer
        // panel so that it also frames the icons.
        setBorder(BorderFactory.createEmptyBorder());
        if (hasFocus) {
            comp.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        } else {
            comp.setBorder(NO_FOCUS_BORDER);
        }
        // Text and reset icon are cleared first because the component still holds state from the
        // previously rendered cell.
        setText("");
        deleteIcon.setVisible(false);

        // The cell value must be a Property holding an XMLElement or null; a null element or one
        // with no BATCH_MODE child leaves the cell blank.
        final Property property = (Property) value;
        final XMLElement element = (XMLElement) property.getValueAsObject();
        
        final XMLElement batchXMLElement = element == null ? null : element
                .getChildByTagName("BATCH_MODE");
        
        if (batchXMLElement != null) {
        	final ArrayList<XMLElement> dpiList = batchXMLElement
        	    .getAllChildrenByTagName("SCHEDULER");
        	// Each default scheduler overwrites the text, so the last one found is displayed, the
        	// same as in the editor.
        	for (final XMLElement schedulerXML : dpiList) {
        	    final XMLElement dpiXML = schedulerXML
        		    .getChildByTagName("PLUG_IN");
        	    if (dpiXML != null
        		    && schedulerXML.getBooleanAttribute("default", false)) {
        	    	final String className = dpiXML.getStringAttribute("name");
        	    	setText(element == null ? "" : className);
    	    		deleteIcon.setVisible(element != null);
        	    }
        	}
        } 
        
        // Both icons are greyed out unless the property is both editable and enabled.
        icon.setEnabled(property.isEditable()
                && property.isEnabled());
        deleteIcon.setEnabled(property.isEditable()
                && property.isEnabled());
        // Copies the background set on this renderer so that the whole panel shows the same
        // colour.
        comp.setBackground(getBackground());
        return comp;
    }
}
