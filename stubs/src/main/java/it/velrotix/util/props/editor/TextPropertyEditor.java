package it.velrotix.util.props.editor;

import it.velrotix.util.props.Property;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/** Host stand-in: TextPropertyEditor of the workflow platform, edits a multi-line text property in a text area dialog. */
public class TextPropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private String text;

	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row,
			int column)
	{
		text = value == null ? "" : value instanceof Property ? ((Property) value).getValueAsText() : value.toString();
		final JTextArea area = new JTextArea(text, 10, 40);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int result = JOptionPane.showConfirmDialog(table, new JScrollPane(area), null,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (result == JOptionPane.OK_OPTION)
				{
					text = area.getText();
					stopCellEditing();
				}
				else
					cancelCellEditing();
			}
		});
		return new JButton(text.replace('\n', ' '));
	}

	public Object getCellEditorValue()
	{
		return text;
	}
}
