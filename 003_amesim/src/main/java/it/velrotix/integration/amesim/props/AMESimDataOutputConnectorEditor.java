/*
 * Mirrors the input connector editor for outputs: a Double data node as target gets the supplied
 * table editor and an AMESimParameterRenderer.
 */
package it.velrotix.integration.amesim.props;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

public class AMESimDataOutputConnectorEditor extends DataOutputConnectorEditor {

	private final TableCellEditor editor;
	
	public AMESimDataOutputConnectorEditor( final TableCellEditor editor ) {
		this.editor = editor;
	}

	@Override
	protected Property createAccessory( final Node toNode ) {
		final Property accessory = super.createAccessory( toNode );
		
		// The type must be exactly Double; other targets keep the superclass editor and renderer.
		if ( ( toNode instanceof DataNode ) && ( ( ( DataNode ) toNode ).getDataType() == Double.class ) ) {
			accessory.setEditor( editor );
			accessory.setRenderer( new AMESimParameterRenderer() );
		}
		
		return accessory;
	}
	
}
