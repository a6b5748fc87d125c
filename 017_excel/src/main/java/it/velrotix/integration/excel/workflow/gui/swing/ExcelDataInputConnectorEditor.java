/*
 * Provides the Swing editor for the Excel-address setting of input connections. When the source is
 * a DataNode, createAccessory builds a spreadsheet-address property. It is prefilled from the
 * ExcelPort that the edited node holds under key 1 and the source's id, or from an empty address
 * if there is none. saveAccessory writes a new ExcelPort back under that same key, so reopening
 * the editor shows the saved address. Other sources get the superclass accessory on create and are
 * ignored on save.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.util.props.editor.SpreadsheetAddressPropertyEditor;
import it.velrotix.workflow.Node;

/**
 * Overrides DataInputConnectorEditor to edit a Excel path address.
 */
public class ExcelDataInputConnectorEditor extends DataInputConnectorEditor {

    /**
     * One editor instance is shared by every accessory this connector editor creates.
     */
    private final SpreadsheetAddressPropertyEditor editor = new SpreadsheetAddressPropertyEditor();

    protected void saveAccessory(final Property accessory, final Node sourceNode) {
        if (sourceNode instanceof DataNode) {
            final DataNode dataNode = (DataNode)sourceNode;
            // The property must be the SpreadsheetAddressProperty that createAccessory returns for
            // a DataNode, or this cast throws.
            final SpreadsheetAddressProperty prop = (SpreadsheetAddressProperty)accessory;
            final SpreadsheetAddress spreadsheet = prop.getValue();
            // The port carries the data node's type plus the edited address and is keyed by 1 and
            // the node's id, matching the lookup in createAccessory.
            getNode().addPort(
                    1,
                    dataNode.getIdObj(),
                    new ExcelPort(dataNode.getDataType(), spreadsheet));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Property createAccessory(final Node fromNode) {
        Property accessory = null;
        if (fromNode instanceof DataNode) {
            accessory = new SpreadsheetAddressPropertyImpl(fromNode.getName(), VARIABLE_LABEL, 2);
            // Any port stored at this key is assumed to be an ExcelPort; null means nothing has
            // been saved for this link yet.
            final ExcelPort excelPort =
                    (ExcelPort)getNode().getPort(1, fromNode.getIdObj());
            if (excelPort == null) {
                ((SpreadsheetAddressProperty)accessory).setValue(new SpreadsheetAddress(
                        2,
                        ""));
            }
            else {
                ((SpreadsheetAddressProperty)accessory).setValue(excelPort.getSpreadsheetAddress());
            }
            accessory.setEditor(editor);
            return accessory;
        }
        else {
            // Non-data nodes keep the generic accessory, and saveAccessory then adds no port for
            // them.
            return super.createAccessory(fromNode);
        }
    }

}
