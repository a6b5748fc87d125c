package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Host stand-in: SummaryOrderSupport, the actions of a summary panel that change the order of its
 * rows: the selected rows to the top, up, down, to the bottom or to a line, and all rows sorted by
 * their index column, or inversely.
 */
public class SummaryOrderSupport
{
	private final WorkflowEditor workflowEditor;
	private final JTable table;
	private final SummaryAbstractTableModel<?> model;

	private final Action moveTopAction = new MoveAction("Move to top", 0);
	private final Action moveUpAction = new MoveAction("Move up", 1);
	private final Action moveDownAction = new MoveAction("Move down", 2);
	private final Action moveBottomAction = new MoveAction("Move to bottom", 3);
	private final Action moveToLineAction = new MoveAction("Move to line...", 4);
	private final Action sortAlphabeticallyAction = new SortAction("Sort alphabetically", false);
	private final Action sortInverseAction = new SortAction("Sort inversely", true);

	public SummaryOrderSupport(WorkflowEditor workflowEditor, JTable table, SummaryAbstractTableModel<?> model)
	{
		this.workflowEditor = workflowEditor;
		this.table = table;
		this.model = model;
	}

	/** Enables the moves where rows are selected and the sorts where there are rows, in an editable project. */
	public void enableActions()
	{
		boolean editable = workflowEditor.getActiveWorkflowProject() != null && workflowEditor.getActiveWorkflowProject().isEditable();
		boolean selection = table.getSelectedRowCount() > 0;
		for (Action move : new Action[] { moveTopAction, moveUpAction, moveDownAction, moveBottomAction, moveToLineAction })
		{
			move.setEnabled(editable && selection);
		}
		sortAlphabeticallyAction.setEnabled(editable && model.getRowCount() > 1);
		sortInverseAction.setEnabled(editable && model.getRowCount() > 1);
	}

	public Action getMoveTopAction()
	{
		return moveTopAction;
	}

	public Action getMoveUpAction()
	{
		return moveUpAction;
	}

	public Action getMoveDownAction()
	{
		return moveDownAction;
	}

	public Action getMoveBottomAction()
	{
		return moveBottomAction;
	}

	public Action getMoveToLineAction()
	{
		return moveToLineAction;
	}

	public Action getSortAlphabeticallyAction()
	{
		return sortAlphabeticallyAction;
	}

	public Action getSortInverseAction()
	{
		return sortInverseAction;
	}

	/** Moves the selected rows, kept together in their order, and selects them again. */
	private class MoveAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final int kind;

		MoveAction(String name, int kind)
		{
			super(name);
			this.kind = kind;
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			List<Node> nodes = (List<Node>) model.getNodes();
			int[] rows = table.getSelectedRows();
			if (rows.length == 0)
			{
				return;
			}
			int first = table.convertRowIndexToModel(rows[0]);
			List<Node> moved = new ArrayList<Node>();
			for (int row : rows)
			{
				moved.add(nodes.get(table.convertRowIndexToModel(row)));
			}
			nodes.removeAll(moved);
			int to;
			if (kind == 4)
			{
				String line = JOptionPane.showInputDialog(table, getValue(NAME), first + 1);
				if (line == null)
				{
					nodes.addAll(Math.min(first, nodes.size()), moved);
					return;
				}
				to = Integer.parseInt(line.trim()) - 1;
			}
			else
			{
				to = kind == 0 ? 0 : kind == 1 ? first - 1 : kind == 2 ? first + 1 : nodes.size();
			}
			to = Math.max(0, Math.min(to, nodes.size()));
			nodes.addAll(to, moved);
			model.fireTableDataChanged();
			table.getSelectionModel().setSelectionInterval(to, to + moved.size() - 1);
		}
	}

	/** Sorts all rows by the text of their index column. */
	private class SortAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final boolean inverse;

		SortAction(String name, boolean inverse)
		{
			super(name);
			this.inverse = inverse;
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			List<Integer> rows = new ArrayList<Integer>();
			for (int row = 0; row < model.getRowCount(); row++)
			{
				rows.add(row);
			}
			Comparator<Integer> byIndexColumn = model::compare;
			Collections.sort(rows, inverse ? byIndexColumn.reversed() : byIndexColumn);
			List<Node> nodes = (List<Node>) model.getNodes();
			List<Node> sorted = new ArrayList<Node>();
			for (int row : rows)
			{
				sorted.add(nodes.get(row));
			}
			nodes.clear();
			nodes.addAll(sorted);
			model.fireTableDataChanged();
		}
	}
}
