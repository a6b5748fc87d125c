/*
 * Provides the table cell editor for a property that holds an RsmFunction. The cell shows the
 * function's name in a read-only text field, next to an icon button. The button opens an
 * RsmFunctionsTree dialog with the current function preselected. The table must first call
 * getTableCellEditorComponent, which binds the property and the starting function. actionPerformed
 * may then replace that function with the one picked in the dialog, and getCellEditorValue hands
 * the result back to the table.
 */
package it.velrotix.integration.rsm.props;

import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.rsm.workflow.gui.swing.RsmFunctionsTree;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class RsmFunctionEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {

    private JPanel component;
    private JTextField textField;
    private JButton button;

    /**
     * Set only by getTableCellEditorComponent; actionPerformed reads it, so the button works only
     * after that call.
     */
    private RsmFunctionPropertyImpl property;
    /**
     * Value reported to the table: the property's function, or the dialog's choice once it is
     * confirmed.
     */
    private RsmFunction rsmFunction;

    public RsmFunctionEditor() {
        super();
        textField = new JTextField();
        textField.setEditable(false);
        textField.setBorder(BorderFactory.createEmptyBorder());
        button = new JButton(RsmNode.ICON16);
        button.addActionListener(this);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        // After each layout pass the panel repaints, so the invalidate done when a new value is
        // bound shows up as soon as the layout is redone.
        component = new JPanel() {
            @Override
            public void validate() {
                super.validate();
                repaint();
            }
        };
        component.setLayout(new GridBagLayout());
        // The text field takes all the extra width (weightx 1), while the button keeps its
        // preferred width plus 2 pixels of internal padding.
        component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 2, 0));
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == button) {
            RsmFunctionsTree tree = new RsmFunctionsTree(component);
            // Reloads the property's value before the dialog opens, so cancelling or picking
            // nothing reports the value the property already holds.
            rsmFunction = property.getValue();
            tree.setSelectedRsmFunction(rsmFunction);
            int result = tree.showDialog();
            // the dialog returns 1 when confirmed
            if (result == RsmFunctionsTree.APPROVE_OPTION) {
                // A confirmed dialog with no function selected keeps the previous value rather
                // than clearing it.
                if (tree.getRsmFunction() != null) {
                    rsmFunction = tree.getRsmFunction();
                }
            }
        }
        // Fires on every action, including a cancelled dialog, so the table always ends editing
        // and reads getCellEditorValue.
        fireEditingStopped();
    }

    public Object getCellEditorValue() {
        return rsmFunction;
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Any other value type is rejected with UnsupportedOperationException.
        if (value instanceof RsmFunctionProperty) {
            property = (RsmFunctionPropertyImpl) value;
            rsmFunction = property.getValue();
            component.invalidate();
            // With no function set, both the text and the tooltip are cleared, so nothing from the
            // previously edited row remains visible.
            if (rsmFunction != null) {
                textField.setText(rsmFunction.getName());
                textField.setToolTipText(rsmFunction.getName());
            } else {
                textField.setText("");
                textField.setToolTipText("");
            }
            return component;
        }
        throw new UnsupportedOperationException();
    }

}
