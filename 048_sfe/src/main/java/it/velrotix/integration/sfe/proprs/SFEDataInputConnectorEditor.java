package it.velrotix.integration.sfe.proprs;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

/**
 * Gives Double and String data parameters the shared cell editor and an SFE renderer. Other nodes
 * keep the accessory built by the superclass.
 */
public class SFEDataInputConnectorEditor extends DataInputConnectorEditor
{
    private final TableCellEditor editor;

    /**
     * sets the accessory editor for the parameter
     * @param editor
     */
    public SFEDataInputConnectorEditor(TableCellEditor editor)
    {
        this.editor = editor;
    }
    
    /* (non-Javadoc)
     * @see it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor#createAccessory(it.velrotix.workflow.Node)
     */
    protected Property createAccessory(Node fromNode)
    {
        
        Property accessory = super.createAccessory(fromNode);
        // if this is a parameter known as double or string
        if (fromNode instanceof DataNode)
        {
            Class dataType = ((DataNode) fromNode).getDataType();

            // An exact class match is used, so every other data type keeps the default editor.
            if (dataType == Double.class || dataType == String.class)
            {
                // set new accessory as editor
                accessory.setEditor(editor);
                accessory.setRenderer(new SFEParameterRenderer());
            }
            
        }
        
        return accessory;
    }
    
}
