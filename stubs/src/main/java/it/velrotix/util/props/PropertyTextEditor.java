package it.velrotix.util.props;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Host stand-in: the plain editor of a property's value. The property table hands its editors the
 * property itself; this one edits the property's text.
 */
public class PropertyTextEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	public PropertyTextEditor(JTextField field)
	{
		super(field);
	}

	public PropertyTextEditor(JCheckBox box)
	{
		super(box);
	}

	public PropertyTextEditor(JComboBox<?> combo)
	{
		super(combo);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		if (editorComponent instanceof JCheckBox && value instanceof Property)
		{
			// the check box is drawn by the property's own renderer, which takes the property
			Component box = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			((JCheckBox) box).setSelected(Boolean.parseBoolean(((Property) value).getValueAsText()));
			return box;
		}
		return super.getTableCellEditorComponent(table, value instanceof Property ? ((Property) value).getValueAsText() : value,
			isSelected, row, column);
	}
}
