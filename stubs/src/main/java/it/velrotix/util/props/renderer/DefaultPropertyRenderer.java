package it.velrotix.util.props.renderer;

import it.velrotix.util.props.Property;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/** Host stand-in: DefaultPropertyRenderer of the workflow platform, shows a property's value as text, greyed when not editable. */
public class DefaultPropertyRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	/** The border of a cell without focus: as wide as the focus border, and empty. */
	public static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	@Override
	protected void setValue(Object value)
	{
		Property property = (Property) value;
		setText(getText(property));
		setEnabled(property.isEditable() && property.isEnabled());
	}

	/** @return the text shown for the property */
	protected String getText(Property property)
	{
		return property.getValueAsText();
	}
}
