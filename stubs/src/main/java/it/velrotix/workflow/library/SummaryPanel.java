package it.velrotix.workflow.library;

import com.jidesoft.grid.SortableTable;

import it.velrotix.procint.workflow.gui.swing.SummaryAbstractTableModel;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.WorkflowUndoableEdit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: SummaryPanel, the panel a node manager gives to list all the workflow's nodes of
 * its kind in one table (subclasses build it in initComponents). The popup over a row offers the
 * subclass's menu; removing and duplicating the selected rows' nodes are the base's actions.
 */
public abstract class SummaryPanel extends JPanel implements MouseListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	protected final WorkflowEditor workflowEditor;
	protected SummaryAbstractTableModel<?> unsortedModel;
	protected SortableTable sortableTable;
	protected LineNumberRowHeader rowHeader;
	protected JScrollPane tableScrollPane;
	protected final TableCellRenderer stringRenderer = new DefaultTableCellRenderer();

	protected final Action selectAllAction = new AbstractAction("Select all")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			sortableTable.selectAll();
		}
	};

	/** Removes the selected rows' nodes from the workflow, as one undoable edit. */
	protected final Action removeSelectedAction = new AbstractAction("Remove")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			WorkflowUndoableEdit edit = workflowEditor.prepareUndoableEdit(getUndoableRemoveString());
			try
			{
				for (Node node : selectedNodes())
				{
					workflowEditor.getWorkflowModel().removeNode(node);
				}
			}
			catch (WorkflowModelVetoException ex)
			{
				JOptionPane.showMessageDialog(SummaryPanel.this, ex.getMessage());
			}
			workflowEditor.commitUndoableEdit(edit);
			unsortedModel.refresh();
		}
	};

	/** Adds to the workflow a new node with the values of each selected row but its index column. */
	protected final Action duplicateSelectedAction = new AbstractAction("Duplicate")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				for (int row : modelRows())
				{
					Map<String, String> properties = new HashMap<String, String>();
					for (int column = 0; column < unsortedModel.getColumnCount(); column++)
					{
						properties.put(unsortedModel.getColumnName(column), unsortedModel.getValueAsLocalizedStringAt(row, column));
					}
					Node original = unsortedModel.nodeAt(row);
					Node copy = unsortedModel.newNode(properties, 0, original.getX() + 40, original.getY() + 40);
					workflowEditor.getWorkflowModel().addNode(copy);
					unsortedModel.refresh();
					int copyRow = unsortedModel.getNodes().indexOf(copy);
					for (int column = 0; column < unsortedModel.getColumnCount(); column++)
					{
						if (!unsortedModel.getColumnName(column).equals(unsortedModel.getIndexColumnName()))
						{
							unsortedModel.setValueAsLocalizedStringAt(properties.get(unsortedModel.getColumnName(column)), copyRow, column);
						}
					}
				}
			}
			catch (WorkflowModelVetoException ex)
			{
				JOptionPane.showMessageDialog(SummaryPanel.this, ex.getMessage());
			}
			unsortedModel.refresh();
		}
	};

	public SummaryPanel(WorkflowEditor workflowEditor)
	{
		super(new BorderLayout());
		this.workflowEditor = workflowEditor;
		initComponents();
		unsortedModel.setWorkflowEditor(workflowEditor);
	}

	/** Builds the table (its model in unsortedModel) and the panel around it. */
	protected abstract void initComponents();

	/** @return the name of the undoable edit removing rows */
	protected abstract String getUndoableRemoveString();

	/** Enables the actions for the selected rows and the project's editability. */
	protected abstract void enableActions();

	/** @return the popup menu over the row of that node: by default the base's actions, enabled for the selection */
	protected JPopupMenu getPopupMenu(Node node)
	{
		enableActions();
		JPopupMenu popup = new JPopupMenu();
		popup.add(selectAllAction);
		popup.add(removeSelectedAction);
		popup.add(duplicateSelectedAction);
		return popup;
	}

	public SummaryAbstractTableModel<?> getModel()
	{
		return unsortedModel;
	}

	public SortableTable getTable()
	{
		return sortableTable;
	}

	/** @return the model rows of the selected table rows */
	private int[] modelRows()
	{
		int[] rows = sortableTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = sortableTable.getActualRowAt(rows[i]);
		}
		return rows;
	}

	private List<Node> selectedNodes()
	{
		List<Node> nodes = new ArrayList<Node>();
		for (int row : modelRows())
		{
			nodes.add(unsortedModel.nodeAt(row));
		}
		return nodes;
	}

	private void showPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			int row = sortableTable.rowAtPoint(e.getPoint());
			getPopupMenu(row < 0 ? null : unsortedModel.nodeAt(sortableTable.getActualRowAt(row))).show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void mousePressed(MouseEvent e)
	{
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		showPopup(e);
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/** A change of the selection enables the actions for it. */
	public void valueChanged(ListSelectionEvent e)
	{
		enableActions();
	}
}
