/*
 * Lets the user bind a connected DataNode to a spreadsheet address, stored as a CalcPort.
 * createAccessory builds an address property prefilled from the CalcPort already in port group 1
 * under that node's id, or with a blank address when there is none. saveAccessory then registers a
 * new CalcPort in the same group and id, built from the edited address and the node's data type.
 * Other node kinds go to the superclass on create and are ignored on save.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.workflow.Node;

import java.io.File;

public class CalcDataInputConnectorEditor extends DataInputConnectorEditor {
	/**
	 * One editor serves every accessory, so setPort and setSpreadsheet change it for all later
	 * edits; with no spreadsheet set, interactive selection stays disabled.
	 */
	private final CalcSpreadsheetAddressEditor editor = 
		new CalcSpreadsheetAddressEditor(CalcUtils.getDefaultServerPort(), null);


	public void setPort(int port){
		editor.setServerPort(port);
	}

	public void setSpreadsheet(File spreadsheet){
		editor.setSpreadsheet(spreadsheet);
	}


	protected void saveAccessory(Property accessory, Node sourceNode) {
		if (sourceNode instanceof DataNode) {
			DataNode dataNode = (DataNode) sourceNode;
			SpreadsheetAddressProperty prop =
				(SpreadsheetAddressProperty) accessory;
			SpreadsheetAddress spreadsheet = prop.getValue();
			// definisco il nuovo port con lo spreadsheet address della property
			getNode().addPort(1, dataNode.getIdObj(),
					new CalcPort(dataNode.getDataType(), spreadsheet));
		}

	}


	@Override
	protected Property createAccessory(Node fromNode) {
		if (fromNode instanceof DataNode) {
			Property accessory = new SpreadsheetAddressPropertyImpl(
					fromNode.getName(), VARIABLE_LABEL, 1);
			CalcPort calcPort = (CalcPort) getNode().getPort(1, 
					fromNode.getIdObj());
			if(calcPort != null)
				((SpreadsheetAddressProperty)accessory).setValue(
						calcPort.getSpreadsheetAddress());
			else
				((SpreadsheetAddressProperty)accessory).setValue(
						new SpreadsheetAddress(1, ""));
			accessory.setEditor(editor);
			return accessory;

		}
		return super.createAccessory(fromNode);
	}
}
