/*
 * Builds read-only table entries describing the inputs connected to an EasyDriver node. A data
 * input shows the replace-rule-list port stored on this node under index 1 and the source node's
 * id, but only if that port has at least one rule. A file input shows its file names joined by
 * commas, and any other node gets an empty port property. The editor and renderer fields start
 * null and are read through their getters.
 */
package it.velrotix.integration.easydriver.workflow;

import it.velrotix.integration.easydriver.prop.EasyDriverProperty;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class EasyDriverDataInputConnectorEditor extends DataInputConnectorEditor {
    private static final String   VARIABLE_LABEL      = "variable";

    private TableCellEditor       editor              = null;

    private TableCellRenderer     renderer            = null;

    protected void saveAccessory(Property accessory, Node ci_node) {
        if (ci_node instanceof DataNode) {
            // DO NOTHING
        }
    }

    protected Property createAccessory(Node co_node) {
        Property accessory;

        if (co_node instanceof DataNode) {
            accessory = new EasyDriverProperty(co_node, VARIABLE_LABEL);
            EasyDriverReplaceRuleListPort port;
            // The cast assumes whatever sits at index 1 for this id is a replace-rule-list port;
            // another type would throw ClassCastException.
            port = (EasyDriverReplaceRuleListPort) getNode().getPort(
                    1, co_node.getIdObj());

            if (port != null) {
                // A missing port and a port with a null or empty rule list both leave the value
                // null, so only ports with rules are shown.
                if ((port.getRuleList() == null)
                        || (port.getRuleList().size() == 0)) {
                    ((EasyDriverProperty) accessory).setValue(null);
                } else {
                    ((EasyDriverProperty) accessory).setValue(port);
                }

            } else {
                ((EasyDriverProperty) accessory).setValue(null);
            }

            accessory.setEditable(false);
        } else if (co_node instanceof FileNode) {
            FileNode file = (FileNode) co_node;
            StringBuilder buffer = new StringBuilder(100);
            String[] fileNames = file.getFileNames();
            // Joins names as "a.txt, b.txt"; a null or empty array leaves the buffer empty, giving
            // an empty text.
            int num = (fileNames == null ? 0 : fileNames.length);

            if (num > 0) {
                buffer.append(fileNames[0]);

                for (int i = 1; i < fileNames.length; i++) {
                    buffer.append(", ");
                    buffer.append(fileNames[i]);
                }
            }

            buffer.trimToSize();
            accessory = new StringPropertyImpl(co_node.getName(), co_node
                    .getName());
            accessory.setValueAsText(buffer.toString());
            accessory.setEditable(false);
        } else {
            accessory = new EasyDriverProperty(co_node);
        }

        // Applied again here so that every branch, including the fallback, yields a non-editable
        // entry.
        accessory.setEditable(false);

        return accessory;
    }

    private void setEditor(TableCellEditor editor) {
        this.editor = editor;
    }

    public TableCellEditor getEditor() {
        return editor;
    }

    private void setRenderer(TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }
}
