/*
 * Provides the table cell editor for scheduler properties: a panel with a read-only text field
 * showing the default scheduler's plug-in name, a button that opens a SchedulerEditor dialog, and
 * a reset button. getTableCellEditorComponent binds the editor to a SchedulerPropertyImpl and
 * fills the field from its XML value. The dialog button then edits that XML and ends editing, and
 * getCellEditorValue returns the current xmlElement. The property field is shared by both buttons,
 * so it must be set by getTableCellEditorComponent before either button is pressed.
 */
package it.velrotix.integration.schedulingprj.props;

import it.velrotix.frontier.workflow.SchedulerNode;
import it.velrotix.util.props.Property;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import nanoxml.XMLElement;

public class SchedulerPropertyEditor extends AbstractCellEditor implements
        ActionListener, TableCellEditor {
    private static final long serialVersionUID = 1L;
    private final JPanel component;
    private final JTextField textField;
    private final JButton button;
    /**
     * Set by getTableCellEditorComponent and dereferenced by both button handlers.
     */
    private SchedulerPropertyImpl property;
    /**
     * Returned by getCellEditorValue; the dialog replaces it only when confirmed with OK.
     */
    private XMLElement xmlElement;
    private final SchedulerEditor dialog = new SchedulerEditor();
    private final JButton deleteButton;

    public SchedulerPropertyEditor() {
        super();
        textField = new JTextField();
        textField.setEditable(false);
        textField.setBorder(BorderFactory.createEmptyBorder());
        button = new JButton(SchedulerNode.ICON_16);
        button.addActionListener(this);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        deleteButton = new JButton();
        // Clears only the displayed name and has the property fire a value change with null old
        // and new values; xmlElement is not touched here.
        deleteButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
            	textField.setText("");
            	textField.setToolTipText("");
            	property.resetStoredPreferences();
            }
        });
        deleteButton.setIcon(SwingUtils.ICON_RESET_SMALL);
        deleteButton.setFocusable(false);
        deleteButton.setBorder(BorderFactory.createEmptyBorder());
        deleteButton.setContentAreaFilled(false);
        deleteButton.setOpaque(false);
        // Stays hidden until getTableCellEditorComponent finds a default scheduler.
        deleteButton.setVisible(false);
        // Repaints after every validate so that layout changes, such as the reset button
        // appearing, are drawn at once.
        component = new JPanel() {
            public void validate() {
                super.validate();
                repaint();
            }
        };
        component.setLayout(new GridBagLayout());
        // The text field in column 0 takes all spare width (weightx 1), while both buttons keep
        // their preferred width plus 2 pixels of padding and stretch only vertically.
        component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 2, 0));
      component.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 2, 0));
    }

    public void actionPerformed(final ActionEvent e) {
        // The reset button runs its own Action, so only the dialog button reaches this branch;
        // editing stops whether the dialog was confirmed or cancelled.
        if (e.getSource() == button) {
            xmlElement = property.getValue();
            final int result = dialog.showEditor(component, xmlElement);
            if (result == JOptionPane.OK_OPTION) {
                xmlElement = dialog.getElement();
                textField.setText(getSchedulerName(xmlElement));
            }
        }
        fireEditingStopped();
    }

    /**
     * Returns the name attribute of the PLUG_IN child of the first SCHEDULER under BATCH_MODE
     * whose default attribute is true, else an empty string. For example, with two SCHEDULER
     * entries where only the second has default="true", the second one's name is returned. The
     * argument must be non-null.
     */
    private String getSchedulerName(final XMLElement xmlElement) {
        final XMLElement batchXMLElement = xmlElement
                .getChildByTagName("BATCH_MODE");
        if (batchXMLElement != null) {
            final ArrayList<XMLElement> dpiList = batchXMLElement
                    .getAllChildrenByTagName("SCHEDULER");
            for (final XMLElement schedulerXML : dpiList) {
                final XMLElement dpiXML = schedulerXML
                        .getChildByTagName("PLUG_IN");
                if (dpiXML != null
                        && schedulerXML.getBooleanAttribute("default", false)) {
                    return dpiXML.getStringAttribute("name");
                }
            }
        }
        return "";
    }

    public Object getCellEditorValue() {
        return xmlElement;
    }

    /**
     * {@inheritDoc}
     */
    public Component getTableCellEditorComponent(final JTable table,
            final Object value, final boolean isSelected, final int row,
            final int column) {

        // Values that are not a SchedulerProperty are rejected, and the cast below also requires
        // the SchedulerPropertyImpl class.
        if (!(value instanceof SchedulerProperty)) {
            throw new UnsupportedOperationException();
        }

        this.property = (SchedulerPropertyImpl) value;
        // Marks the panel for re-layout because the reset button's visibility may change below.
        component.invalidate();
        deleteButton.setVisible(false);

        xmlElement = property.getValue();

        final Property property = (Property) value;
        final XMLElement element = (XMLElement) property.getValueAsObject();

        final XMLElement batchXMLElement = element == null ? null : element
                .getChildByTagName("BATCH_MODE");
        textField.setText("");
        textField.setToolTipText("");
        if (batchXMLElement != null) {
            final ArrayList<XMLElement> dpiList = batchXMLElement
                    .getAllChildrenByTagName("SCHEDULER");
            // This loop does not stop at the first match, so if several schedulers are marked
            // default, the last one's name is shown.
            for (final XMLElement schedulerXML : dpiList) {
                final XMLElement dpiXML = schedulerXML
                        .getChildByTagName("PLUG_IN");
                if (dpiXML != null
                        && schedulerXML.getBooleanAttribute("default", false)) {
                    final String className = dpiXML.getStringAttribute("name");
                    textField.setText(className);
                    textField.setToolTipText(className);
                    deleteButton.setVisible(true);
                }
            }
        } else {
        	textField.setText("");
    	    textField.setToolTipText("");
        }

        return component;
    }
}
