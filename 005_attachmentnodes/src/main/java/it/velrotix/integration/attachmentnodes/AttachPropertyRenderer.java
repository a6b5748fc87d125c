package it.velrotix.integration.attachmentnodes;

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

/**
 * Renderer of the attachment name property, the partner of the attachment's cell editor: the name
 * as text, with the attachment icon at the right edge of the cell where the editor has its menu
 * button.
 */
@SuppressWarnings("serial")
public class AttachPropertyRenderer extends DefaultPropertyRenderer {

	private final JPanel comp = new JPanel(new GridBagLayout());

	private final JLabel attachIcon = new JLabel(AttachmentNodesUtils
			.getImageIcon("modeler.input.attachment.icon.attached")); //$NON-NLS-1$

	public AttachPropertyRenderer() {
		// The text fills column 0; the icon keeps its own size in column 1.
		comp.add(this, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		comp.add(attachIcon, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// A row standing for several properties shows the first one.
		Property property = value instanceof MultipleProperty ? ((MultipleProperty) value)
				.getProperty(0) : (Property) value;
		super.getTableCellRendererComponent(table, property, isSelected,
				hasFocus, row, column);

		// The focus border goes on the panel, so it frames the icon too.
		setBorder(BorderFactory.createEmptyBorder());
		comp.setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") //$NON-NLS-1$
				: NO_FOCUS_BORDER);
		comp.setToolTipText(property.getValueAsText().isEmpty() ? null : property.getValueAsText());
		attachIcon.setEnabled(property.isEditable() && property.isEnabled());
		comp.setBackground(getBackground());
		return comp;
	}
}
