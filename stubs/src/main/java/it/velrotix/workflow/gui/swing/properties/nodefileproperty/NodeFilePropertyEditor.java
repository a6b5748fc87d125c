package it.velrotix.workflow.gui.swing.properties.nodefileproperty;

import java.awt.Component;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/** Host stand-in: NodeFilePropertyEditor, which edits a node's file property by choosing the file in the chooser it is given. */
public class NodeFilePropertyEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final JFileChooser chooser;
	private File file;

	public NodeFilePropertyEditor(JFileChooser chooser)
	{
		this.chooser = chooser;
	}

	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column)
	{
		file = value instanceof NodeFileProperty ? ((NodeFileProperty) value).getValue() : value instanceof File ? (File) value : null;
		if (file != null)
		{
			chooser.setSelectedFile(file);
		}
		SwingUtilities.invokeLater(() -> {
			if (chooser.showOpenDialog(table) == JFileChooser.APPROVE_OPTION)
			{
				file = chooser.getSelectedFile();
				stopCellEditing();
			}
			else
			{
				cancelCellEditing();
			}
		});
		return new JButton(file == null ? "" : file.getName());
	}

	public Object getCellEditorValue()
	{
		return file;
	}
}
