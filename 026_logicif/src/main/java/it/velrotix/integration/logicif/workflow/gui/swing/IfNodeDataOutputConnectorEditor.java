/*
 * Edits the output links of a node in the output connector editor by attaching one property,
 * called an accessory, to each linked target node. The kind of accessory depends on the node's
 * interface. A conditional-exit node gets an editable condition string. An exit-port node gets a
 * two-way choice between exit and exception port. Any other node gets a read-only name.
 * createAccessory and saveAccessory test the interfaces in the same order, so a node implementing
 * both interfaces is treated as conditional in both and the accessory cast in saveAccessory
 * matches the type created.
 */
package it.velrotix.integration.logicif.workflow.gui.swing;

import it.velrotix.procint.workflow.ConditionalExitApplicationNodeInterface;
import it.velrotix.procint.workflow.ExitApplicationNodeInterface;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.ConditionPropertyEditor;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.ExceptionPort;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.awt.Color;

public class IfNodeDataOutputConnectorEditor 
    extends DataOutputConnectorEditor {

    private static final Color PROCESS_OUTPUT_BG = 
        SwingUtils.COLOR_OUTPUT_VARIABLE;

    /**
     * Parallel to EXIT_OPTIONS: index 0 is the exit port and index 1 the exception port. Keys are
     * class names so that a stored port's getClass().getName() selects its entry directly.
     */
    private static final String[] EXIT_KEYS = new String[]{
        ExitPort.class.getName(),
        ExceptionPort.class.getName()
    };

    private static final String[] EXIT_OPTIONS = new String[]{
        Port.EXIT_PORT.getLabel(),
        Port.EXCEPTION_PORT.getLabel()
    };

    public IfNodeDataOutputConnectorEditor() {
    }

    /**
     * Binds the editor to the node's connector at index 2.
     */
    public void setApplicationNode(Node node) {
        setConnector(node.getConnector(2));
    }

    protected void saveAccessory(Property accessory, Node targetNode) {
        if (getNode() instanceof ConditionalExitApplicationNodeInterface) {
            ConditionalExitApplicationNodeInterface applicationNode = (ConditionalExitApplicationNodeInterface) getNode();
            StringProperty prop = (StringProperty) accessory;
            String condition = prop.getValue();
            // A null value leaves the stored condition untouched, but an empty string, which
            // createAccessory shows for a missing condition, is saved as "".
            if (condition != null) {
                applicationNode.setExitCondition(targetNode, condition);
            }
        } else if (getNode() instanceof ExitApplicationNodeInterface) {
            ExitApplicationNodeInterface applicationNode = (ExitApplicationNodeInterface) getNode();
            SelectProperty<String, String> prop = (SelectProperty<String, String>) accessory;
            String exitPortKey = prop.getSelectedKey();
            // Any key other than the ExitPort class name, such as the ExceptionPort class name,
            // creates an ExceptionPort.
            if (exitPortKey.equals(ExitPort.class.getName())) {
                applicationNode.setExitPort(targetNode, new ExitPort());
            } else {
                applicationNode.setExitPort(targetNode, new ExceptionPort());
            }
        }
    }

    /**
     * Titles the category with the connector's name and colours its header like output variables.
     */
    protected Category createCategory() {
        Category category = 
            new Category(getConnector().getName());
        category.setTitleBackground(PROCESS_OUTPUT_BG);
        return category;
    }

    protected Property createAccessory(Node targetNode) {
        Property accessory = null;
        if (getNode() instanceof ConditionalExitApplicationNodeInterface) {
            ConditionalExitApplicationNodeInterface applicationNode = (ConditionalExitApplicationNodeInterface) getNode();
            accessory = new StringPropertyImpl(targetNode.getName(), targetNode.getName());
            accessory.setEditor(new ConditionPropertyEditor());
            String condition = applicationNode.getExitCondition(targetNode);
            // A target with no stored condition is shown as an empty string rather than null.
            accessory.setValueAsObject(condition == null ? "" : condition);
        } else if (getNode() instanceof ExitApplicationNodeInterface) {
            ExitApplicationNodeInterface applicationNode = (ExitApplicationNodeInterface) getNode();
            accessory = new SelectPropertyImpl(
                targetNode.getName(),
                EXIT_KEYS, EXIT_OPTIONS,
                targetNode.getName()
            );
            Port port = applicationNode.getExitPort(targetNode);
            // A target without an assigned port starts with the exit port selected.
            if (port == null) {
                ((SelectPropertyImpl) accessory).setSelectedKey(ExitPort.class.getName());
            } else {
                ((SelectPropertyImpl) accessory).setSelectedKey(port.getClass().getName());
            }
        } else {
            // Fallback for nodes with neither interface: shows the target's name with no way to
            // edit it.
            accessory = new StringPropertyImpl(targetNode.getName(), targetNode.getName());
            accessory.setEditable(false);
        }
        return accessory;
    }
}
