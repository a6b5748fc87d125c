package it.velrotix.util.props;

import it.velrotix.util.props.gui.swing.DetailsDialog;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import nanoxml.XMLElement;

/**
 * Host stand-in: BooleanXMLPropertyImpl of the workflow platform, an option that is off (null) or on
 * with its details, an XML element that the property's DetailsDialog edits. It is edited with a
 * check box: checking it shows the dialog, whose OK turns the option on with the details edited;
 * unchecking turns it off.
 */
public class BooleanXMLPropertyImpl extends AbstractProperty
{
	private final DetailsDialog dialog;
	private XMLElement value;

	public BooleanXMLPropertyImpl(String id, String label, DetailsDialog dialog)
	{
		super(id, null, label);
		this.dialog = dialog;
	}

	/** @return the details, null when the option is off */
	public XMLElement getValue()
	{
		return value;
	}

	public void setValue(XMLElement value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	/** @return "true" when the option is on */
	public String getValueAsText()
	{
		return Boolean.toString(value != null);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (XMLElement) value;
	}

	/** Only "false" is legal text: it turns the option off. */
	protected void innerSetValueAsText(String text)
	{
		this.value = null;
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof XMLElement;
	}

	public boolean isLegalText(String text)
	{
		return "false".equalsIgnoreCase(text.trim());
	}

	@Override
	public TableCellEditor getEditor()
	{
		return new DetailsEditor();
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}

	/** The check box: checked, it shows the dialog on the details; the value edited is the dialog's after OK, else the old one. */
	private class DetailsEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;

		private final JCheckBox box = new JCheckBox();
		private XMLElement edited;

		DetailsEditor()
		{
			box.addActionListener(e -> {
				edited = null;
				if (box.isSelected())
				{
					edited = dialog.showDialog(box, value) == 0 ? dialog.getXMLValue() : value;
				}
				stopCellEditing();
			});
		}

		public Component getTableCellEditorComponent(JTable table, Object property, boolean isSelected, int row, int column)
		{
			edited = value;
			box.setSelected(value != null);
			return box;
		}

		public Object getCellEditorValue()
		{
			return edited;
		}
	}
}
