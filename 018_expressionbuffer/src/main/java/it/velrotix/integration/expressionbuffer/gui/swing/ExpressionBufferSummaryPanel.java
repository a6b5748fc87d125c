package it.velrotix.integration.expressionbuffer.gui.swing;

import com.jidesoft.grid.SortableTable;

import it.velrotix.expression.ExpressionCellEditor;
import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.procint.workflow.gui.swing.SummaryImportExportSupport;
import it.velrotix.procint.workflow.gui.swing.SummaryOrderSupport;
import it.velrotix.util.props.ExpressionPropertyImpl;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowProject;
import it.velrotix.workflow.gui.swing.UndoableStringCellEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.SummaryPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Panel that show the summary of Buffer Nodes.
 * 
 */
public class ExpressionBufferSummaryPanel extends
        SummaryPanel {
    /**
     * Summary panel listing every ExpressionBufferNode with three columns: name, type and
     * expression. Its popup offers remove, reordering and clipboard import and export.
     */
    private static final long serialVersionUID = 1L;

    private static final String UNDOABLE_REMOVE_INPUT_NODES = ProcIntUtils.getString("buffernode.undoable.remove.nodes");
    private static final String SORT_LABEL = ProcIntUtils.getString("buffernode.summary.sort");
    private static final String UNDOABLE_SET_NAME = ProcIntUtils.getString("buffernode.undoable.set.name");

    private SummaryOrderSupport summaryOrderSupport;
    private SummaryImportExportSupport<?> summaryImportExportSupport;

    /**
     * Creates the summary panel for the given workflow editor.
     * 
     * @param workflowEditor
     */
    public ExpressionBufferSummaryPanel(WorkflowEditor workflowEditor) {
        super(workflowEditor);
    }

    @Override
    protected void initComponents() {

        /*
         * Creating table model, the model is unsorted, so it can be modified by
         * direct manipulation
         */
        unsortedModel = new ExpressionBufferSummaryTableModel();

        /* Creating sorted table, the model of the table is not editable */
        sortableTable = new SortableTable(unsortedModel) {
            private static final long serialVersionUID = 1L;

            // Exceptions thrown while committing a cell, such as the IllegalArgumentException the
            // table model raises for a vetoed rename, are shown to the user. The edit is then
            // cancelled, so the cell reverts and the table leaves editing mode.
            @Override
            public void editingStopped(ChangeEvent evt) {
                try {
                    super.editingStopped(evt);
                } catch (Exception ex) {
                    /*
                     * Show a Message if the user set a wrong value
                     */
                    JOptionPane.showMessageDialog(
                        SwingUtilities.windowForComponent(sortableTable),
                        ex.getMessage());
                    /* Force editingCanceled */
                    editingCanceled(new ChangeEvent(this));
                }
            }

            // The expression column gets a new editor on every call, bound to the node of the
            // requested row. A single editor instance is never shared across rows.
            @Override
            public TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
                /*
                 * If column index = 2 the cellEditor should be an
                 * IntrospectionExpressionPropertyEditor with an "..." button
                 * for show the ExpressionEditor.
                 */
                if (columnIndex == ExpressionBufferSummaryTableModel.EXPRESSION_INDEX) {
                    /*
                     * I need an instance of ExpressionBufferNode for create an
                     * IntrospectionExpressionPropertyEditor for it.
                     */
                    ExpressionBufferNode node = ((ExpressionBufferSummaryTableModel)unsortedModel).nodeAt(convertRowIndexToModel(rowIndex));
                    IntrospectionExpressionPropertyEditor expEditor = new IntrospectionExpressionPropertyEditor(
                        this, node);

                    // This property is a scratch holder for the expression dialog. MyEditor fills
                    // it from the node before the dialog opens and copies it back afterwards.
                    ExpressionPropertyImpl expProperty = new ExpressionPropertyImpl(
                        "expression", "");
                    expEditor.setExpression(expProperty);
                    expProperty.setEditor(expEditor);

                    return new MyEditor(expEditor, expProperty, node);
                }
                /* Any other case use the default editor */
                return super.getCellEditor(rowIndex, columnIndex);
            }
        };
        // The panel itself handles mouse clicks and selection changes, for example to show the
        // popup menu.
        sortableTable.addMouseListener(this);
        sortableTable.getSelectionModel().addListSelectionListener(this);

        /*
         * Set the PlainTableHeaderRenderer as header renderer with top border
         * hidden
         */
        PlainTableHeaderRenderer hRenderer = new PlainTableHeaderRenderer(
            LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR);
        hRenderer.hideTopBorder();
        sortableTable.getTableHeader().setDefaultRenderer(hRenderer);

        /*
         * Create and set string text cell renderer for each column
         */
        sortableTable.getColumnModel().getColumn(ExpressionBufferSummaryTableModel.NAME_INDEX).setCellRenderer(
            stringRenderer);
        // The getColumnClass method of the table model reports String for all three columns, so
        // they all share the string renderer.
        sortableTable.getColumnModel().getColumn(ExpressionBufferSummaryTableModel.EXPRESSION_INDEX).setCellRenderer(
            stringRenderer);
        
        /* Also TYPE requires a String-like renderer */
        sortableTable.getColumnModel().getColumn(ExpressionBufferSummaryTableModel.TYPE_INDEX).setCellRenderer(
            stringRenderer);
        /*
         * Set undoable cell editor for index column
         */
        sortableTable.getColumnModel().getColumn(ExpressionBufferSummaryTableModel.NAME_INDEX).setCellEditor(
            new UndoableStringCellEditor(workflowEditor,
                UNDOABLE_SET_NAME));

        /* Set table border */
        sortableTable.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(-1, -1, 0, 0),
            BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR)));

        /*
         * Create the left most column to show the row numbers of the table
         */
        rowHeader = new LineNumberRowHeader(sortableTable);
        // The row header and the scroll pane also forward mouse events to this panel, so the popup
        // can open outside the table cells too.
        rowHeader.addMouseListener(this);

        // No left border (set the table border)
        rowHeader.setLeftBorderVisible(false);

        /*
         * Create the button to select all rows, it is used to set the upper
         * left corner of the scroll pane containing the table
         */
        JButton selectAllButton = new JButton(selectAllAction);
        // The select-all button shows only its icon and a matte border. The border draws just its
        // bottom and right edges so it lines up with the header and the row numbers.
        selectAllButton.setText(null); // Remove the text
        selectAllButton.setContentAreaFilled(false); // Remove Opaque
        selectAllButton.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1,
            LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR));

        /* Create the scroller including the line number row header */
        tableScrollPane = new JScrollPane(sortableTable);
        tableScrollPane.setRowHeaderView(rowHeader);
        tableScrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER,
            selectAllButton);
        tableScrollPane.addMouseListener(this);

        /* Set panel border */
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        /* Add scroller to the center */
        add(tableScrollPane, BorderLayout.CENTER);

        /*
         * Create support for changing table order and for clipboard
         * import/export
         */
        summaryOrderSupport = new SummaryOrderSupport(workflowEditor,
            sortableTable, unsortedModel);
        // The clipboard support works on the unsorted model, the same model the ordering support
        // reorders.
        summaryImportExportSupport = new SummaryImportExportSupport(
            workflowEditor, sortableTable, unsortedModel);

    }

    @Override
    protected String getUndoableRemoveString() {
        return UNDOABLE_REMOVE_INPUT_NODES;
    }

    /**
     * Builds the popup menu with the remove, sorting and clipboard actions.
     * 
     * @param bufferNode
     * @return the popup menu
     */
    protected JPopupMenu getPopupMenu(Node bufferNode) {

        /* Enable the actions */
        enableActions();
        // Action states are recomputed each time the menu is built, so they match the current
        // selection and project editability.
        summaryOrderSupport.enableActions();
        summaryImportExportSupport.enableActions();

        JPopupMenu popupMenu = new JPopupMenu();

        /* Removing Actions */
        popupMenu.add(removeSelectedAction);

        /* Sorting Actions */
        JMenu sortMenu = new JMenu(SORT_LABEL);
        sortMenu.add(summaryOrderSupport.getMoveTopAction());
        sortMenu.add(summaryOrderSupport.getMoveUpAction());
        sortMenu.add(summaryOrderSupport.getMoveDownAction());
        sortMenu.add(summaryOrderSupport.getMoveBottomAction());
        sortMenu.addSeparator();
        sortMenu.add(summaryOrderSupport.getMoveToLineAction());
        sortMenu.addSeparator();
        sortMenu.add(summaryOrderSupport.getSortAlphabeticallyAction());
        sortMenu.add(summaryOrderSupport.getSortInverseAction());
        popupMenu.add(sortMenu);
        popupMenu.addSeparator();

        /* Adding actions for import export operation from the clipboard */
        popupMenu.add(summaryImportExportSupport.getExportToClipboardAction());
        popupMenu.add(summaryImportExportSupport.getImportFromClipboardAction());
        return popupMenu;
    }

    /**
     * Enable or disable the remove and duplicate actions based on the
     * editability of the project and the selected rows
     */
    protected void enableActions() {
        /*
         * Remove and duplicate actions are globally enabled only if the model
         * is editable, they are enabled or disabled only if there is at least a
         * selected row
         */
        WorkflowProject workflowProject = workflowEditor.getActiveWorkflowProject();
        // With no active project, remove and duplicate stay disabled.
        boolean editable = (workflowProject != null && workflowProject.isEditable());
        boolean hasSelection = sortableTable.getSelectedRowCount() > 0;
        removeSelectedAction.setEnabled(editable && hasSelection);
        duplicateSelectedAction.setEnabled(editable && hasSelection);
    }

    /**
     * This subClass of {@link ExpressionCellEditor} is the cell editor for
     * the expression column of {@link ExpressionBufferNode}, in order
     * to edit it's expression.
     * See {@link ExpressionCellEditor} for more information about class
     * implementation and behaviour.
     *
     */
    class MyEditor extends ExpressionCellEditor {

        /**
         * Cell editor for the expression column. Enter in the text field commits through the
         * table. The "..." button edits the node's expression directly.
         */
        private final IntrospectionExpressionPropertyEditor editor;
        private final ExpressionPropertyImpl property;
        private final ExpressionBufferNode node;

        public MyEditor(IntrospectionExpressionPropertyEditor editor,
            ExpressionPropertyImpl property, ExpressionBufferNode node) {
            this.editor = editor;
            this.property = property;
            this.node = node;
        }
        public void actionPerformed(ActionEvent evt) {
            /*
             * This is the case on which the user press Enter in the text
             * field
             */
            if (evt.getSource() == textField) {
                fireEditingStopped();
            } else if (evt.getSource() == button) {
                // The property is refreshed from the node first, so the dialog starts from the
                // stored expression and not from an earlier value.
                property.setValue(node
                    .getExpression());
                editor.showEditor();
                // This writes the node directly and bypasses setValueAt. The text field takes the
                // result too, so ending the cell edit later keeps it.
                node.setExpression(property.getValue());
                textField.setText(property.getValue());
            }

        }

    }
}
