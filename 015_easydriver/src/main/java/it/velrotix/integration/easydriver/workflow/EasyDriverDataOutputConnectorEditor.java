/*
 * Builds and saves table entries for the outputs of an EasyDriver node. For a data output the
 * entry holds the mining-rule port stored on this node under index 3 and the target node's id.
 * Saving writes the entry's port back under the same index and id, so an unchanged entry
 * round-trips. File outputs show their file names joined by commas, and other nodes get an empty
 * port property; every entry is marked non-editable.
 */
package it.velrotix.integration.easydriver.workflow;

import it.velrotix.integration.easydriver.prop.EasyDriverProperty;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class EasyDriverDataOutputConnectorEditor extends
        DataOutputConnectorEditor {
    private static final String   VARIABLE_LABEL      = "variable";

    private TableCellEditor       editor              = null;

    private TableCellRenderer     renderer            = null;

    protected void saveAccessory(Property accessory, Node co_node) {
        if (co_node instanceof DataNode) {
            DataNode node = (DataNode) co_node;
            EasyDriverProperty prop = (EasyDriverProperty) accessory;
            NamePort port = prop.getValue();
            // Whatever port the entry holds, null included, is passed on under the data node's id.
            getNode().addPort(3,
                              node.getIdObj(), port);
        }
    }

    protected Property createAccessory(Node co_node) {
        Property accessory = null;

        if (co_node instanceof DataNode) {
            EasyDriverMiningRulePort edPort = null;
            // Anything at index 3 that is not a mining-rule port, or nothing at all, makes
            // instanceof false and leaves the value null instead of risking a bad cast.
            if (getNode().getPort(3,
                                  co_node.getIdObj()) instanceof EasyDriverMiningRulePort) {
                edPort = (EasyDriverMiningRulePort) getNode().getPort(3,
                                                                      co_node.getIdObj());
            }
            // Both id and stored string are the node's name; the display name is the "variable"
            // label.
            accessory = new EasyDriverProperty(co_node.getName(), co_node
                    .getName(), VARIABLE_LABEL);
            ((EasyDriverProperty)accessory).setValue(edPort);

            if (editor != null) {
                accessory.setEditor(editor);
            }

            if (renderer != null) {
                accessory.setRenderer(renderer);
            }
        } else if (co_node instanceof FileNode) {
            FileNode file = (FileNode) co_node;
            StringBuilder buffer = new StringBuilder(100);
            String[] fileNames = file.getFileNames();
            // Joins names as "a.csv, b.csv"; a null or empty array gives an empty text.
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
            accessory = new EasyDriverProperty(co_node.getName(), co_node
                    .getName());
        }

        accessory.setEditable(false);

        return accessory;
    }

}
