/*
 * Output-side counterpart of the input editor. Each accessory the parent creates is blanked when
 * no name port exists for the target node. Accessories for data targets also get the shared VLab
 * parameter editor and a renderer chosen by the target's data type.
 */
package it.velrotix.integration.vlab.props;

import it.velrotix.integration.vlab.workflow.swing.VLabGNodeEditor;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

public class VLabDataOutputConnectorEditor 
	extends DataOutputConnectorEditor {
	
	private VLabGNodeEditor.VLabParameterEditor editor;
	
	/**
	 * Throws ClassCastException unless the editor passed in is a VLabParameterEditor.
	 */
	public VLabDataOutputConnectorEditor(TableCellEditor editor) {
		this.editor = (VLabGNodeEditor.VLabParameterEditor)editor;
	}
	
	protected Property createAccessory(Node node) {
		Property accessory = super.createAccessory(node);
		
		NamePort stringPort = (NamePort)getNode().getPort(3, node.getIdObj());
		// The port lookup uses index 3 with the target's id. When no port is found, the value is
		// set to an empty string, which assumes a StringPropertyImpl accessory.
		if (stringPort == null) {
			((StringPropertyImpl)accessory).setValue("");
		}
		
		if (node instanceof DataNode) {
			DataNode toNode = (DataNode) node;
			accessory.setEditor(editor);
			accessory.setRenderer(new VLabParameterRenderer(toNode.getDataType()));
		}
		
		return accessory;
	}
}
