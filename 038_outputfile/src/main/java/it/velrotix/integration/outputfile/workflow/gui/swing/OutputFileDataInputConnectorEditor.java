/*
 * Edits the data-input connector of an output-file node, taking the connector at index 0.
 * setApplicationNode binds it, and createCategory then titles a property group with that
 * connector's name on the input-variable colour. Each linked node becomes one read-only string
 * row, and saveAccessory writes nothing back.
 */
package it.velrotix.integration.outputfile.workflow.gui.swing;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.ConnectorEditor;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Node;

import java.awt.Color;

public class OutputFileDataInputConnectorEditor extends ConnectorEditor {

    /**
     * Background colour applied to the category title in createCategory.
     */
    private static final Color DATA_INPUT_BG = SwingUtils.COLOR_INPUT_VARIABLE;

    /**
     * Localized row label that createAccessory uses for every DataNode.
     */
    private static final String VARIABLE_LABEL =
            Resources.shared.getString(
                    "workflow.editors.label.variable");

    @Override
    public void setApplicationNode(Node node) {
        // Index 0 is taken as the data-input connector; createCategory reads this connector, so a
        // node must be bound first.
        setConnector(node.getConnector(0));
    }

    @Override
    protected Category createCategory() {
        final Category category = new Category(getConnector().getName());
        category.setTitleBackground(DATA_INPUT_BG);
        return category;
    }

    @Override
    protected void saveAccessory(Property accessory, Node sourceNode) {
    }

    @Override
    protected Property createAccessory(Node node) {
        StringPropertyImpl accessory = null;
        // A DataNode row shows the shared variable label, and any other node shows its own name as
        // the label; in both cases the key is the node name.
        if (node instanceof DataNode) {
            accessory = new StringPropertyImpl(node.getName(), VARIABLE_LABEL);
            accessory.setEditable(false);
        } else {
            accessory = new StringPropertyImpl(node.getName(), node.getName());
            accessory.setEditable(false);
        }
        return accessory;
    }

}
