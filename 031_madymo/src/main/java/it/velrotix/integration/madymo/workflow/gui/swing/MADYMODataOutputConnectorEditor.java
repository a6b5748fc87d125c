/*
 * Extends the generic data output connector editor so that a target DataNode of type Double gets a
 * MADYMO parameter property as its accessory, bound to the port of kind 3 stored for that node's
 * id. createAccessory loads the stored port and attaches the shared parameter cell editor.
 * saveAccessory writes the edited port back under the same kind and id. Unlike the input editor,
 * String targets keep the superclass accessory.
 */
package it.velrotix.integration.madymo.workflow.gui.swing;

import it.velrotix.integration.madymo.props.MADYMOParameterProperty;
import it.velrotix.integration.madymo.props.MADYMOParameterPropertyImpl;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

/**
 * Data output connector editor/wizard.<br>
 * For DataNodes whose type is Double, shows also a MADYMOParameterProperty as an
 * accessory.
 * 
 */
public class MADYMODataOutputConnectorEditor extends DataOutputConnectorEditor {
    
    private static final String PARAMETER_LABEL = MADYMONodeManager
            .getString("madymo.label.parameter");
    private MADYMOGNodeEditor.MADYMOParameterEditor editor;
    
    public MADYMODataOutputConnectorEditor(TableCellEditor editor) {
        // The constructor casts the given editor to MADYMOParameterEditor, so passing any other
        // TableCellEditor throws a ClassCastException at construction.
        this.editor = (MADYMOGNodeEditor.MADYMOParameterEditor) editor;
    }

    /**
     * {@inheritDoc}<br>
     * 
     * @see it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor#createAccessory(it.velrotix.workflow.Node)
     */
    protected Property createAccessory(Node toNode) {
        Property accessory = super.createAccessory(toNode);
        if (toNode instanceof DataNode) {
            DataNode node = (DataNode) toNode;
            // Only Double qualifies here, so a String output node falls through and keeps the
            // superclass accessory.
            if (node.getDataType() == Double.class) {
                accessory = new MADYMOParameterPropertyImpl(toNode.getName(),
                        PARAMETER_LABEL);
                // port kind 3: output ports
                MADYMOPort port = (MADYMOPort) getNode().getPort(
                        3, toNode.getIdObj());
                ((MADYMOParameterProperty) accessory).setValue(port);
                ((MADYMOParameterProperty) accessory).setEditor(editor);
            }
        }
        return accessory;
    }
    
    protected void saveAccessory(Property accessory, Node toNode) {
        if (toNode instanceof DataNode && accessory instanceof MADYMOParameterProperty) {
            DataNode dataNode = (DataNode) toNode;
            // Only DataNodes carrying the MADYMOParameterProperty from
            // createAccessory reach this cast.
            MADYMOParameterProperty prop = (MADYMOParameterProperty) accessory;
            MADYMOPort port = prop.getValue();
            // The edited port is written back under kind 3 and the target node id, matching the
            // key that createAccessory reads.
            getNode().addPort(3, dataNode.getIdObj(), port);
        }
    }
}
