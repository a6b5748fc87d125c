/*
 * Same address binding as the input connector editor, but kept in port group 3. createAccessory
 * prefills the property from the CalcPort stored there under the DataNode's id, or with a blank
 * address. saveAccessory replaces that entry with a CalcPort built from the edited address and the
 * node's data type. Non-DataNode targets fall back to the superclass on create and are ignored on
 * save.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.workflow.Node;

import java.io.File;

public class CalcDataOutputConnectorEditor extends DataOutputConnectorEditor{
	/**
	 * A single editor is shared by every accessory, so setPort and setSpreadsheet apply to all
	 * later edits.
	 */
	private final CalcSpreadsheetAddressEditor editor = 
		new CalcSpreadsheetAddressEditor(CalcUtils.getDefaultServerPort(), null);


	public void setPort(int port){
		editor.setServerPort(port);
	}

	public void setSpreadsheet(File spreadsheet){
		editor.setSpreadsheet(spreadsheet);
	}


	protected void saveAccessory(Property accessory, Node toNode) {
		if (toNode instanceof DataNode) {
			DataNode dataNode = (DataNode) toNode;
			SpreadsheetAddressProperty prop =
				(SpreadsheetAddressProperty) accessory;
			SpreadsheetAddress spreadsheet = prop.getValue();
			// definisco il nuovo port con lo spreadsheet address della property
			getNode().addPort(3, dataNode.getIdObj(),
					new CalcPort(dataNode.getDataType(), spreadsheet));
		}
	}

	@Override
	protected Property createAccessory(Node toNode) {
		Property accessory = null;
		if (toNode instanceof DataNode) {
			accessory = new SpreadsheetAddressPropertyImpl(
					toNode.getName(), VARIABLE_LABEL, 1);
			// The cast relies on group 3 holding CalcPorts under this id, which saveAccessory
			// ensures for the ports it stores.
			CalcPort calcPort = (CalcPort) getNode().getPort(3, 
					toNode.getIdObj());
			if(calcPort != null)
				((SpreadsheetAddressProperty)accessory).setValue(
						calcPort.getSpreadsheetAddress());
			else
				((SpreadsheetAddressProperty)accessory).setValue(
						new SpreadsheetAddress(1, ""));
			accessory.setEditor(editor);
			return accessory;
		}
		return super.createAccessory(toNode);
	}
}
