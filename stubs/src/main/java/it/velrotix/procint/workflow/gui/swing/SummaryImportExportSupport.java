package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Host stand-in: SummaryImportExportSupport, the clipboard actions of a summary panel. Export copies
 * the selected rows (all rows when none is selected) as tab-separated text under a line of the
 * column names; import reads such text: a row whose index column names a listed node sets that
 * node's cells, any other row makes a new node.
 */
public class SummaryImportExportSupport<N extends Node>
{
	private final WorkflowEditor workflowEditor;
	private final JTable table;
	private final SummaryAbstractTableModel<N> model;

	private final Action exportToClipboardAction = new AbstractAction("Copy to clipboard")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(exportText()), null);
		}
	};

	private final Action importFromClipboardAction = new AbstractAction("Paste from clipboard")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				importText((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(table, ex.getMessage());
			}
		}
	};

	public SummaryImportExportSupport(WorkflowEditor workflowEditor, JTable table, SummaryAbstractTableModel<N> model)
	{
		this.workflowEditor = workflowEditor;
		this.table = table;
		this.model = model;
	}

	/** Enables import in an editable project, export where there are rows. */
	public void enableActions()
	{
		importFromClipboardAction.setEnabled(workflowEditor.getActiveWorkflowProject() != null && workflowEditor.getActiveWorkflowProject().isEditable());
		exportToClipboardAction.setEnabled(model.getRowCount() > 0);
	}

	public Action getExportToClipboardAction()
	{
		return exportToClipboardAction;
	}

	public Action getImportFromClipboardAction()
	{
		return importFromClipboardAction;
	}

	/** @return the column names, then the rows, tab-separated, one line each */
	public String exportText()
	{
		StringBuilder text = new StringBuilder();
		for (int column = 0; column < model.getColumnCount(); column++)
		{
			text.append(column == 0 ? "" : "\t").append(model.getColumnName(column));
		}
		int[] rows = table.getSelectedRows();
		int count = rows.length == 0 ? model.getRowCount() : rows.length;
		for (int i = 0; i < count; i++)
		{
			int row = rows.length == 0 ? i : table.convertRowIndexToModel(rows[i]);
			text.append('\n');
			for (int column = 0; column < model.getColumnCount(); column++)
			{
				text.append(column == 0 ? "" : "\t").append(model.getValueAsLocalizedStringAt(row, column));
			}
		}
		return text.toString();
	}

	/** Reads text as {@link #exportText()} writes it. */
	public void importText(String text) throws WorkflowModelVetoException
	{
		String[] lines = text.split("\r?\n");
		String[] names = lines[0].split("\t", -1);
		for (int i = 1; i < lines.length; i++)
		{
			String[] cells = lines[i].split("\t", -1);
			Map<String, String> properties = new HashMap<String, String>();
			for (int c = 0; c < names.length && c < cells.length; c++)
			{
				properties.put(names[c], cells[c]);
			}
			int row = -1;
			for (int r = 0; r < model.getRowCount(); r++)
			{
				if (model.nodeAt(r).getName().equals(properties.get(model.getIndexColumnName())))
				{
					row = r;
				}
			}
			if (row < 0)
			{
				N node = model.newNode(properties, 0, 0, 0);
				workflowEditor.getWorkflowModel().addNode(node);
				model.refresh();
				row = model.getNodes().indexOf(node);
			}
			for (int column = 0; column < model.getColumnCount(); column++)
			{
				String value = properties.get(model.getColumnName(column));
				if (value != null)
				{
					model.setValueAsLocalizedStringAt(value, row, column);
				}
			}
		}
		model.fireTableDataChanged();
	}
}
