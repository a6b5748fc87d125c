/*
 * Gives Double data nodes linked as inputs to the AMESim node the table editor supplied at
 * construction and an AMESimParameterRenderer; other source nodes keep the superclass accessory.
 */
package it.velrotix.integration.amesim.props;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.Node;

import javax.swing.table.TableCellEditor;

@SuppressWarnings( "serial" )
public class AMESimDataInputConnectorEditor extends DataInputConnectorEditor {

	private final TableCellEditor editor;
	
	public AMESimDataInputConnectorEditor( final TableCellEditor editor ) {
		this.editor = editor;
	}
	
	@Override
	protected Property createAccessory( final Node fromNode ) {
		final Property accessory = super.createAccessory( fromNode );
		
		// Only a DataNode whose type is exactly Double qualifies; other sources keep the default
		// editor and renderer.
		if ( ( fromNode instanceof DataNode ) && ( ( ( DataNode ) fromNode ).getDataType() == Double.class ) ) {
			accessory.setEditor( editor );
			accessory.setRenderer( new AMESimParameterRenderer() );
		}
		
		return accessory;
	}

}
