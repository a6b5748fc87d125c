/*
 * Builds the summary table for input attachment nodes. initComponents creates an
 * InputAttachmentSummaryTableModel and wraps it in a sortable table that reports any failed edit
 * in a dialog and then cancels it. It then installs per-column renderers and editors and places
 * the table in a scroll pane with a line-number row header and a select-all corner button. The
 * table, row header and scroll pane all send mouse events to this panel, and selection changes
 * reach it as a list selection listener. enableActions uses the active project and the current
 * selection to enable or disable the inherited remove and duplicate actions.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import com.jidesoft.grid.SortableTable;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.StringCellEditor;
import it.velrotix.workflow.WorkflowProject;
import it.velrotix.workflow.gui.swing.UndoableStringCellEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.SummaryPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * {@link SummaryPanel} subclass for the {@link InputAttachmentNode}s.
 */
public class InputAttachmentSummaryPanel extends SummaryPanel {
	private static final long serialVersionUID = 1L;
	
	private static final String UNDOABLE_SET_NAME = AttachmentNodesUtils
	.getString("modeler.undoable.set.name");

	private static final String UNDOABLE_REMOVE_OUTPUT_NODES = AttachmentNodesUtils
	.getString("modeler.undoable.remove.nodes");


	/**
	 * Constructor.
	 * 
	 * @param workflowEditor an {@link WorkflowEditor} instance.
	 */
	public InputAttachmentSummaryPanel(WorkflowEditor workflowEditor) {
		super(workflowEditor);
	}

	@Override
	protected String getUndoableRemoveString() {
		// Label for the undoable step recorded when the selected nodes are removed.
		return UNDOABLE_REMOVE_OUTPUT_NODES;
	}

	@Override
	protected void initComponents() {
		unsortedModel= new InputAttachmentSummaryTableModel();
		// The anonymous subclass catches anything thrown while an edit is committed, such as the
		// IllegalArgumentException the model raises when a rename is vetoed. It shows the message
		// in a dialog over the table's window and cancels the edit, so the exception never reaches
		// the event dispatch thread.
		sortableTable = new SortableTable(unsortedModel) {
			private static final long serialVersionUID = 1L;
			@Override
			public void editingStopped(ChangeEvent evt) {
				try {
					super.editingStopped(evt);
				} catch (Throwable ex) {
					JOptionPane.showMessageDialog(SwingUtilities
							.windowForComponent(sortableTable), ex.getMessage());
					editingCanceled(new ChangeEvent(this));
				}
			}
		};
		sortableTable.addMouseListener(this);
		sortableTable.getSelectionModel().addListSelectionListener(this);

		PlainTableHeaderRenderer hRenderer= new PlainTableHeaderRenderer(
				LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR);
		hRenderer.hideTopBorder();
		sortableTable.getTableHeader().setDefaultRenderer(hRenderer);

		// Set the renderers and editors
		sortableTable.getColumnModel().getColumn(InputAttachmentSummaryTableModel.NAME_INDEX).setCellRenderer(stringRenderer);
		sortableTable.getColumnModel().getColumn(InputAttachmentSummaryTableModel.DEFAULT_VALUE_INDEX).setCellRenderer(stringRenderer);
		// Name edits use an editor built with the workflow editor and the set-name undo label. The
		// default-value column instead wraps a StringCellEditor in AttachmentActionTableCellEditor
		// and is given no undo label.
		sortableTable.getColumnModel().getColumn(InputAttachmentSummaryTableModel.NAME_INDEX).setCellEditor(new UndoableStringCellEditor(
				workflowEditor, UNDOABLE_SET_NAME));
		sortableTable.getColumnModel().getColumn(InputAttachmentSummaryTableModel.DEFAULT_VALUE_INDEX).setCellEditor(
				new AttachmentActionTableCellEditor(
					new StringCellEditor(	true	)	));
				
		
		
		rowHeader = new LineNumberRowHeader(sortableTable);
		rowHeader.addMouseListener(this);
		rowHeader.setLeftBorderVisible(false);
		// Setup table select all button
		JButton selectAllButton = new JButton(selectAllAction);
		// The button takes its behaviour from selectAllAction, but its text is cleared so it fits
		// the corner above the row header. The matte border draws only the bottom and right edges.
		selectAllButton.setText(null);
		selectAllButton.setContentAreaFilled(false);
		selectAllButton.setBorder(BorderFactory.createMatteBorder(
				0, 0, 1, 1,
				LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR));

		// Create the scroll pane
		tableScrollPane = new JScrollPane(sortableTable);
		tableScrollPane.setRowHeaderView(rowHeader);
		tableScrollPane.setCorner(
				JScrollPane.UPPER_LEFT_CORNER,
				selectAllButton);
		tableScrollPane.addMouseListener(this);

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR),
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		add(tableScrollPane, BorderLayout.CENTER);
	}
	
	@Override
	protected void enableActions() {
		WorkflowProject workflowProject= workflowEditor.getActiveWorkflowProject();
		// A null active project counts as not editable, so with no project open both actions stay
		// disabled even when rows are selected.
		boolean editable= workflowProject != null && workflowProject.isEditable();
		boolean hasSelection= sortableTable.getSelectedRowCount() > 0;
		removeSelectedAction.setEnabled(editable && hasSelection);
		duplicateSelectedAction.setEnabled(editable && hasSelection);
	}
}
