/*
 * Adjusts the input-connector accessories of VLab nodes. Each accessory the parent creates is
 * blanked when no name port exists for the source node. Accessories for data sources also get the
 * shared VLab parameter editor and a renderer chosen by the source's data type.
 */
package it.velrotix.integration.vlab.props;

import it.velrotix.integration.vlab.workflow.swing.VLabGNodeEditor;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

public class VLabDataInputConnectorEditor 
	extends DataInputConnectorEditor {
	
	private VLabGNodeEditor.VLabParameterEditor editor;
	
	/**
	 * Throws ClassCastException unless the editor passed in is a VLabParameterEditor.
	 */
	public VLabDataInputConnectorEditor(TableCellEditor editor) {
		this.editor = (VLabGNodeEditor.VLabParameterEditor)editor;
	}

	public Property createAccessory(Node fromNode) {
		Property accessory = super.createAccessory(fromNode);
		
		NamePort stringPort = (NamePort)getNode().getPort(1, fromNode.getIdObj());
		// When there is no NamePort at index 1 for the source's id, the value is set to an empty
		// string. The cast assumes the parent returned a StringPropertyImpl.
		if (stringPort == null) {
			((StringPropertyImpl)accessory).setValue("");
		}
		
		if (fromNode instanceof DataNode) {
			DataNode node = (DataNode) fromNode;
			accessory.setEditor(editor);
			accessory.setRenderer(new VLabParameterRenderer(node.getDataType()));
		} 

		return accessory;
	}
}
