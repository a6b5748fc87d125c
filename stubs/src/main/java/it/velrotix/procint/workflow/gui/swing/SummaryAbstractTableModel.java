package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProject;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Host stand-in: SummaryAbstractTableModel, the table of a summary panel: one row for each node of
 * the workflow that belongs to it, in the order of its node list. A cell's value is read and written
 * as a localized string by the clipboard import and export.
 */
public abstract class SummaryAbstractTableModel<N extends Node> extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private WorkflowEditor workflowEditor;
	private final List<N> nodes = new ArrayList<N>();

	/** @return whether the node has a row in this table */
	public abstract boolean belongs(Node node);

	/** @return the workflow's nodes that may belong */
	public abstract Collection<Node> belongingNodes();

	/** @return the name of the column that tells the rows apart */
	public abstract String getIndexColumnName();

	/** @return a new node made from the values of a row, by column name */
	public abstract N newNode(Map<String, String> properties, int subsystem, int x, int y);

	public abstract String getValueAsLocalizedStringAt(int rowIndex, int columnIndex);

	public abstract void setValueAsLocalizedStringAt(String value, int rowIndex, int columnIndex);

	/** Orders two rows by the text of their index column, ignoring case. */
	public int compare(Integer row1, Integer row2)
	{
		int index = 0;
		while (index < getColumnCount() - 1 && !getColumnName(index).equals(getIndexColumnName()))
		{
			index++;
		}
		return getValueAsLocalizedStringAt(row1, index).compareToIgnoreCase(getValueAsLocalizedStringAt(row2, index));
	}

	/** Binds the table to the workflow of the editor and lists its nodes. */
	public void setWorkflowEditor(WorkflowEditor workflowEditor)
	{
		this.workflowEditor = workflowEditor;
		refresh();
	}

	public WorkflowEditor getWorkflowEditor()
	{
		return workflowEditor;
	}

	/** Lists again the nodes of the workflow that belong. */
	@SuppressWarnings("unchecked")
	public void refresh()
	{
		nodes.clear();
		for (Node node : belongingNodes())
		{
			if (belongs(node))
			{
				nodes.add((N) node);
			}
		}
		fireTableDataChanged();
	}

	public int getRowCount()
	{
		return nodes.size();
	}

	/** @return the node of the row */
	public N nodeAt(int rowIndex)
	{
		return nodes.get(rowIndex);
	}

	/** @return the live list of the rows' nodes, in row order */
	public List<N> getNodes()
	{
		return nodes;
	}

	public WorkflowGeometry getWorkflowGeometry()
	{
		return workflowEditor.getWorkflowModel().getWorkflowGeometry();
	}

	public WorkflowProject getWorkflowProject()
	{
		return workflowEditor.getActiveWorkflowProject();
	}
}
