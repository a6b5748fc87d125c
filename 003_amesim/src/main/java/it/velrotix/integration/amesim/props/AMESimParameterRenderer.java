package it.velrotix.integration.amesim.props;

import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Draws an AMESim parameter cell as its editor shows it: the parameter name, with the search icon of the
 * parameter chooser at the right edge, greyed when the cell can't be edited.
 */
@SuppressWarnings( "serial" )
public class AMESimParameterRenderer extends DefaultPropertyRenderer {

	private final JPanel comp = new JPanel( new BorderLayout() );

	private final JLabel searchIcon = new JLabel( SwingUtils.ICON_SEARCH_SMALL );

	public AMESimParameterRenderer() {
		comp.add( this, BorderLayout.CENTER );
		comp.add( searchIcon, BorderLayout.EAST );
	}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column ) {
		// For several nodes at once the first property stands for them, as in the cell editor.
		final Property property = value instanceof MultipleProperty ? ( ( MultipleProperty ) value ).getProperty( 0 ) : ( Property ) value;
		super.getTableCellRendererComponent( table, property, isSelected, hasFocus, row, column );
		comp.setToolTipText( getText() );

		// The focus border frames the icon too.
		setBorder( BorderFactory.createEmptyBorder() );
		comp.setBorder( hasFocus ? UIManager.getBorder( "Table.focusCellHighlightBorder" ) : NO_FOCUS_BORDER );
		searchIcon.setEnabled( property.isEditable() && property.isEnabled() );
		comp.setBackground( getBackground() );
		return comp;
	}
}
