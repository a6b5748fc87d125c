/*
 * Draws a property cell as one panel that holds this label, stretched on the left, and a small
 * cube icon fixed at the right. The label shows the injection point's name and the panel's tooltip
 * its full string form; a MultipleProperty shows its first member only when congruent, and blank
 * text otherwise. The icon is enabled only when the property is both editable and enabled. The
 * same panel is returned for every cell, so each call must reset its border, tooltip and
 * background.
 */
package it.velrotix.integration.mpi.props;

import it.velrotix.integration.mpi.workflow.gui.swing.editableparameter.InjectionPointEditableParameterDetails;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;

public class MPIParameterRenderer extends DefaultPropertyRenderer {
	/**
	 * Reused panel returned for every cell; the renderer itself sits inside it as the text part.
	 */
	JPanel comp = new JPanel();

	private Component iconInj;

	public MPIParameterRenderer() {
		comp.setLayout(new GridBagLayout());
		// Column 0 takes all extra space (weights 1.0, fill BOTH), so the icon in column 2 keeps
		// its natural size at the east edge.
		comp.add(this, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		iconInj = new JLabel(InjectionPointEditableParameterDetails.SMALL_CUBE_ICON);
		comp.add(iconInj, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);

		// The label loses its own border so the focus or no-focus border is drawn once around the
		// whole panel.
		setBorder(BorderFactory.createEmptyBorder());

		if (hasFocus)
			comp.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
		else
			comp.setBorder(NO_FOCUS_BORDER);

		// For a multi-selection the text is shown only when all members agree; otherwise it is
		// left blank.
		if(value instanceof MultipleProperty) {
			MultipleProperty property = (MultipleProperty)value;
			if (property.isCongruent()) {
				MPIInjectionPoint obj = (MPIInjectionPoint) property.getProperty(0).getValueAsObject();
				setText(obj == null ? "" : obj.getName());
				comp.setToolTipText(obj == null ? "" : obj.toString());
				MPIParameterPropertyImpl mpiproperty = (MPIParameterPropertyImpl) property.getProperty(0); 
			} else
				setText("");

		} else {
			Property property = (Property) value;
			MPIInjectionPoint obj = (MPIInjectionPoint) property.getValueAsObject();
			setText(obj == null ? "" : obj.getName());
			comp.setToolTipText(obj == null ? "" : obj.toString());
			MPIParameterPropertyImpl mpiproperty = (MPIParameterPropertyImpl) value;

		}
	
		// Greys out the icon when the value cannot be changed, whether through editability or
		// enablement.
		iconInj.setEnabled(((Property)value).isEditable() && ((Property)value).isEnabled());

		// Copies the background the superclass call set on the label, so the icon area matches the
		// text area.
		comp.setBackground(getBackground());
		
		return comp;
	}
}
