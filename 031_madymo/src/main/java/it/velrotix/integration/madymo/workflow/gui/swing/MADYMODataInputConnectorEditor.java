/*
 * Extends the generic data input connector editor so that an incoming DataNode whose data type is
 * Double or String gets a MADYMO parameter property as its accessory, bound to the port of kind 1
 * stored for that node's id. createAccessory reads the current port for the source node and
 * attaches the shared parameter cell editor. saveAccessory later writes the edited port back under
 * the same kind and id. The two methods must use the same kind and getIdObj key, so that a saved
 * port is found again the next time the accessory is built.
 */
package it.velrotix.integration.madymo.workflow.gui.swing;

import it.velrotix.integration.madymo.props.MADYMOParameterProperty;
import it.velrotix.integration.madymo.props.MADYMOParameterPropertyImpl;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

/**
 * Data input connector editor/wizard.<br>
 * For Double and String data inputs, shows also a MADYMOParameterProperty as an
 * accessory.
 * 
 */
public class MADYMODataInputConnectorEditor extends DataInputConnectorEditor {

    private static final String PARAMETER_LABEL = MADYMONodeManager
            .getString("madymo.label.parameter");
    private MADYMOGNodeEditor.MADYMOParameterEditor editor;

    public MADYMODataInputConnectorEditor(TableCellEditor editor) {
        // The constructor casts the given TableCellEditor to MADYMOParameterEditor, so any other
        // editor type fails with a ClassCastException here rather than when the accessory is
        // shown.
        this.editor = (MADYMOGNodeEditor.MADYMOParameterEditor) editor;
    }

    /**
     * {@inheritDoc}<br>
     * 
     * @see it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor#createAccessory(it.velrotix.workflow.Node)
     */
    protected Property createAccessory(Node fromNode) {
        // The superclass accessory is the default: it is returned unchanged for sources that are
        // not DataNodes and for other data types, such as an Integer input.
        Property accessory = super.createAccessory(fromNode);
        if (fromNode instanceof DataNode) {
            DataNode node = (DataNode) fromNode;
            if (node.getDataType() == Double.class
                    || node.getDataType() == String.class) {
                accessory = new MADYMOParameterPropertyImpl(fromNode.getName(),
                        PARAMETER_LABEL);
                // port kind 1: input ports
                MADYMOPort port = (MADYMOPort) getNode().getPort(
                        1, fromNode.getIdObj());
                ((MADYMOParameterProperty) accessory).setValue(port);
                ((MADYMOParameterProperty) accessory).setEditor(editor);
            }
        }
        return accessory;
    }
    
    protected void saveAccessory(Property accessory, Node fromNode) {
        if (fromNode instanceof DataNode
                && accessory instanceof MADYMOParameterProperty) {
            DataNode dataNode = (DataNode) fromNode;
            // Only the MADYMOParameterProperty from createAccessory (Double or
            // String inputs) is stored here; other accessory types are skipped.
            MADYMOParameterProperty prop = (MADYMOParameterProperty) accessory;
            MADYMOPort port = prop.getValue();
            // The property's current port is stored under kind 1 and the source node id, the same
            // key createAccessory reads with getPort.
            getNode().addPort(1, dataNode.getIdObj(), port);
        }
    }
}
