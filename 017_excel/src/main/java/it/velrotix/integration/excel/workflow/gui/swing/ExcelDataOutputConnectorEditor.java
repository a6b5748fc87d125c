/*
 * Provides the Swing editor for the Excel-address setting of output connections, mirroring the
 * input editor but keyed by 3. For a DataNode target, createAccessory prefills a
 * spreadsheet-address property from the ExcelPort stored under 3 and the target's id, or from an
 * empty address. saveAccessory stores a fresh ExcelPort under that key, built from the data node's
 * type and the edited address. Other targets use the superclass accessory and are skipped on save.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.util.props.editor.SpreadsheetAddressPropertyEditor;
import it.velrotix.workflow.Node;

/**
 * Overrides DataOutputConnectorEditor to edit a Excel path address.
 */
public class ExcelDataOutputConnectorEditor extends DataOutputConnectorEditor {

    /**
     * A single address editor is reused across all accessories this instance builds.
     */
    private final SpreadsheetAddressPropertyEditor editor = new SpreadsheetAddressPropertyEditor();

    protected void saveAccessory(final Property accessory, final Node toNode) {
        if (toNode instanceof DataNode) {
            final DataNode dataNode = (DataNode)toNode;
            final SpreadsheetAddressProperty prop = (SpreadsheetAddressProperty)accessory;
            final SpreadsheetAddress spreadsheet = prop.getValue();
            // The key must match the lookup in createAccessory, or saved addresses would not
            // reappear when the editor reopens.
            getNode().addPort(
                    3,
                    dataNode.getIdObj(),
                    new ExcelPort(dataNode.getDataType(), spreadsheet));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Property createAccessory(final Node toNode) {
        Property accessory = null;
        if (toNode instanceof DataNode) {
            accessory = new SpreadsheetAddressPropertyImpl(toNode.getName(), VARIABLE_LABEL, 2);
            // A non-null port here is cast to ExcelPort, so only ExcelPorts may be stored under
            // key 3.
            final ExcelPort excelPort =
                    (ExcelPort)getNode().getPort(3, toNode.getIdObj());
            // With no saved port, the field starts from an address built from 2 and an empty
            // string.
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
            return super.createAccessory(toNode);
        }
    }

}
