/*
 * Edits a TransFileNode in Swing. The head holds a property sheet for name, description, base
 * directory and verbose flag. The center holds tabs for the transfer-file table and the connected
 * input and output nodes. loadData copies the node's values into the properties and the table
 * model, then rebuilds the center. saveData first ends any edit in progress and then writes
 * everything back. loadData needs the properties and txFilePanel that initJHead creates, and
 * saveData needs the connector panels that loadData creates.
 */
package it.velrotix.integration.transfile.workflow.gui.swing;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.transfile.workflow.TransFileNode.TransferFile;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.BooleanCellEditor;
import it.velrotix.util.swing.BooleanCellRenderer;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.StringCellEditor;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class TransFileGNodeEditor extends DefaultNodeConfigurationEditor<TransFileNode> {

    /**
     * Labels are looked up once, when the class loads, through TransFileNodeManager.getString.
     */
    private static final String TITLE = TransFileNodeManager.getString("transfile.editor.title");
    private static final String NAME = TransFileNodeManager.getString("transfile.label.name");
    private static final String REMOVE_LABEL = TransFileNodeManager.getString("transfile.label.remove.file");
    private static final String ADD_LABEL = TransFileNodeManager.getString("transfile.label.add.file");
    private static final String BASE_DIR_LABEL = TransFileNodeManager.getString("transfile.label.base.dir");
    private static final String HELP_PAGE = TransFileNodeManager.getString("transfile.help");
    /**
     * The property category is shown under the same text as the editor title.
     */
    private static final String CATEGORY = TITLE;
    private static final String CONNECTORS = TransFileNodeManager.getString("transfile.label.connectors");
    private static final String TX_FILES = TransFileNodeManager.getString("transfile.label.tx.files");
    private static final String TX_FILES_DIALOG = TransFileNodeManager.getString("transfile.label.input.tx.files.dialog");
    private static final String INPUT_TX_FILES = TransFileNodeManager.getString("transfile.label.input.tx.files");
    private static final String VERBOSE_LABEL = TransFileNodeManager.getString("transfile.label.verbose");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private StringPropertyImpl baseDirProperty;
    private BooleanPropertyImpl verboseProperty;
    private CategoryTable propertyPanel;

    /**
     * The model keeps its own list of rows, and the sortable table wraps it. When the table is
     * sorted, view rows and model rows can differ.
     */
    private final TransferFileTableModel transferFileTableModel = new TransferFileTableModel();
    private final SortableTable transferFileTable = new SortableTable(transferFileTableModel);
    /**
     * Rebuilt on every loadData for the current node, and read back in saveData, so saveData needs
     * loadData to have run first.
     */
    private ConnectedNodesProperties outputNodes;
    private ConnectedNodesProperties inputNodes;

    private AddFileAction addFileAction;
    private RemoveFileAction removeFileAction;
    private JPanel txFilePanel;

    /**
     * The actions are created here, before any panel is built, because initJHead puts them on
     * toolbar buttons.
     */
    public TransFileGNodeEditor() {
        super(HELP_PAGE);
        initActions();
    }

    public String getTitle() {
        return TITLE;
    }

    private void initActions() {
        addFileAction = new AddFileAction();
        removeFileAction = new RemoveFileAction();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // All four properties go into one category, which the CategoryTable shows fully expanded.
        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        baseDirProperty = new StringPropertyImpl("baseDir", BASE_DIR_LABEL);
        // The base directory uses its own editor, which turns an empty entry into ".".
        baseDirProperty.setEditor(new BaseDirPropertyEditor());
        verboseProperty = new BooleanPropertyImpl("verbose", VERBOSE_LABEL);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(baseDirProperty);
        category.addProperty(verboseProperty);

        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        UIComponent.constrain(getHead(), propertyPanel,
                0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
        

        // Built here but not shown yet: loadData places it in the transfer-files tab.
        txFilePanel = new JPanel(new GridBagLayout());
        // The border has no top edge, only sides and bottom.
        txFilePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        txFilePanel.setOpaque(false);
        PlainTableHeaderRenderer headerRenderer = new PlainTableHeaderRenderer();
        transferFileTable.setSize(new Dimension(200, 100));
        transferFileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        transferFileTable.getTableHeader().setDefaultRenderer(headerRenderer);

        TableColumnModel columnModel = transferFileTable.getColumnModel();
        // The move column shows and edits a checkbox, and the file-name column uses a string
        // editor. Columns are found by the model's column constants.
        columnModel.getColumn(TransferFileTableModel.MOVE_COLUMN).setCellRenderer(new BooleanCellRenderer());
        columnModel.getColumn(TransferFileTableModel.MOVE_COLUMN).setCellEditor(new BooleanCellEditor());
        columnModel.getColumn(TransferFileTableModel.FILE_NAME_COLUMN).setCellEditor(new StringCellEditor());

        // Text and icon are cleared, so the button appears as a plain bordered square. It sits in
        // the scroll pane's upper-left corner, where the line-number row header meets the column
        // header.
        JButton selectAllButton = new JButton(new SelectAllAction());
        selectAllButton.setText(null);
        selectAllButton.setIcon(null);
        selectAllButton.setContentAreaFilled(false);
        selectAllButton.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        selectAllButton.setFocusPainted(false);

        JScrollPane scroll = new JScrollPane(transferFileTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // The row header numbers the visible rows of the table.
        scroll.setRowHeaderView(new LineNumberRowHeader(transferFileTable));
        scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, selectAllButton);

        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        toolBar.add(new JideButton(addFileAction));
        toolBar.add(new JideButton(removeFileAction));

        // Toolbar in row 0 without vertical weight, and the table's scroll pane in row 1, which
        // takes the extra space.
        UIComponent.constrain(txFilePanel, toolBar,
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 4, 8, 0, 8);
        UIComponent.constrain(txFilePanel, scroll, 0, 1, 1, 2, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, 4, 8, 8, 8);
    }

    /**
     * Fills the editor from the node and rebuilds the center panel each time it is called.
     */
    protected void loadData() {
        TransFileNode node = getNode();

        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        baseDirProperty.setValue(node.getBaseDir());
        verboseProperty.setValue(node.isVerbose());

        // The list is copied into the model, but the TransferFile elements are the ones
        // node.getTransferFiles returned. Cell edits therefore change those objects in place.
        transferFileTableModel.setTransferFiles(node.getTransferFiles());

        // Cleared first, so repeated loads replace the previous tab pane instead of stacking a new
        // one beside it.
        getCenter().removeAll();

        inputNodes = new ConnectedNodesProperties(0, node);
        outputNodes = new ConnectedNodesProperties(1, node);
        final JScrollPane left = new JScrollPane(inputNodes.getComponent());
        final JScrollPane right = new JScrollPane(outputNodes.getComponent());
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));
        final JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        centerSplit.setDividerLocation(0.5d);
        // A resize weight of 0.5 splits extra width evenly between input and output connectors
        // when the window grows.
        centerSplit.setResizeWeight(0.5d);

        final JPanel connectorsPanel = new JPanel(new GridBagLayout());
        connectorsPanel.setOpaque(false);
        UIComponent.constrain(connectorsPanel, centerSplit, 0, 0, 1, 1, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1);

        connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

        final JideTabbedPane tabPane = new JideTabbedPane();
        UIComponent.setCommonProperties(tabPane);
        // txFilePanel is the same instance on every load. Adding it to a new tab pane detaches it
        // from the one used before, since a Swing component has only one parent.
        tabPane.addTab(TX_FILES, txFilePanel);
        tabPane.addTab(CONNECTORS, connectorsPanel);

        final JPanel panel = new JPanel(new GridBagLayout());
        UIComponent.constrain(panel, tabPane, 0, 0, 1, 1, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 4);
        getCenter().add(panel);
    }

    /**
     * Removes every selected row, translating view indexes to model indexes so that the rows
     * removed are correct after sorting.
     */
    private void removeSelectedTransferFiles() {
        final int[] selectedRows = transferFileTable.getSelectedRows();
        if (selectedRows != null && selectedRows.length > 0) {
            int[] actualRows = new int[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                // getActualRowAt maps a sorted view row back to its row in the model.
                actualRows[i] = transferFileTable.getActualRowAt(selectedRows[i]);
            }
            // Removal runs from the highest model index down, so each removal leaves the remaining
            // indexes valid. For example, with model rows 1 and 3 selected, row 3 goes first and
            // then row 1. Removing row 1 first would shift old row 3 to index 2.
            Arrays.sort(actualRows);
            for (int i = selectedRows.length - 1; i >= 0; i--) {
               transferFileTableModel.removeTransferFileAt(actualRows[i]);
            }
        }
    }

    /**
     * Asks for a file name and appends it as a new row with move set to false.
     */
    private void addTranferFile() {
        final Object retObj = JOptionPane.showInputDialog(this,
                INPUT_TX_FILES,
                TX_FILES_DIALOG,
                JOptionPane.QUESTION_MESSAGE);
        // showInputDialog returns null on cancel, and instanceof is also false for null, so a
        // cancel adds nothing.
        if(retObj != null && retObj instanceof String) {
            String fileName = (String) retObj;
            // Empty names and names already in the table, compared exactly, are ignored without
            // any message.
            if(fileName.length() > 0 && !transferFileTableModel.containsFileName(fileName)) {
                transferFileTableModel.addTransferFile(new TransferFile(fileName, false));
            }
        }
    }

    /**
     * Writes the edited values back to the node. Open editors are stopped first so that text still
     * being typed is committed to the properties and the model before they are read.
     */
    protected void saveData() throws WorkflowModelVetoException {
        final TransFileNode node = getNode();

        propertyPanel.stopEditing();
        if (transferFileTable.isEditing()) {
            // Without this, a file-name or move cell still in edit would keep its old value in the
            // model.
            transferFileTable.getCellEditor().stopCellEditing();
        }
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setBaseDir(baseDirProperty.getValue());
        node.setVerbose(verboseProperty.getValue());

        // The model hands out a new list, so later table edits do not change the node's list
        // itself.
        node.setTransferFiles(transferFileTableModel.getTransferFiles());

        inputNodes.updateModel();
        outputNodes.updateModel();
    }

    /**
     * Toolbar action that opens the add-file input dialog.
     */
    private class AddFileAction extends AbstractAction {
        public AddFileAction() {
            super(ADD_LABEL, SwingUtils.ICON_ADD_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, ADD_LABEL);
        }

        public void actionPerformed(ActionEvent e) {
            addTranferFile();
        }
    }

    /**
     * Toolbar action that removes all selected table rows.
     */
    private class RemoveFileAction extends AbstractAction {
        public RemoveFileAction() {
            super(REMOVE_LABEL, SwingUtils.ICON_REMOVE_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, REMOVE_LABEL);
        }

        public void actionPerformed(ActionEvent e) {
            removeSelectedTransferFiles();
        }
    }

    /**
     * Fired by the corner button of the scroll pane; it selects every row, for example before
     * removing them all.
     */
    private class SelectAllAction extends AbstractAction {
        public SelectAllAction() {
            super(SwingUtils.SELECT_ALL_LABEL, SwingUtils.ICON_SELECT_SMALL);
            putValue(SHORT_DESCRIPTION, SwingUtils.SELECT_ALL_LABEL);
        }

        public void actionPerformed(ActionEvent evt) {
            transferFileTable.selectAll();
        }
    }

    /**
     * Cell editor for the base-directory property. It edits the property's string value and never
     * returns an empty result.
     */
    private static class BaseDirPropertyEditor extends DefaultCellEditor {
        public BaseDirPropertyEditor() {
            super(new AutoSelectJTextField());
            final AutoSelectJTextField jtf = (AutoSelectJTextField) getComponent();
            jtf.setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The cast shows the cell value arrives as the StringProperty itself, so its string is
            // unwrapped before the text field is filled.
            value = ((StringProperty) value).getValue();
            final AutoSelectJTextField jtf = (AutoSelectJTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            // The field turns orange while editing and its text is pre-selected, so typing
            // replaces it.
            jtf.setBackground(Color.ORANGE);
            jtf.selectAll();
            return jtf;
        }

        public Object getCellEditorValue() {
            final AutoSelectJTextField jtf = (AutoSelectJTextField) getComponent();
            final String value = jtf.getText();
            // Null or empty text becomes ".": clearing the field and committing stores "." as the
            // base directory.
            return (value != null && !value.isEmpty()) ? value : ".";
        }
    }

    /**
     * Two-column table model backed by its own ArrayList of TransferFile rows. Column 0 is the
     * move flag and column 1 is the file name. Each change fires the matching table event.
     */
    private static class TransferFileTableModel extends AbstractTableModel {
        public static final int MOVE_COLUMN = 0;
        public static final int FILE_NAME_COLUMN = 1;
        public static final int COLUMN_COUNT = 2;
        public static final String MOVE_LABEL = TransFileNodeManager.getString("transfile.label.move");
        public static final String FILE_NAME_LABEL = TransFileNodeManager.getString("transfile.label.file.name");
        /**
         * Both arrays are indexed by the column constants, so their order must stay MOVE then
         * FILE_NAME.
         */
        private static final String[] COLUMN_NAMES = new String[] {MOVE_LABEL, FILE_NAME_LABEL};
        private static final Class<?>[] COLUMN_TYPES = new Class<?>[] {Boolean.class, String.class};
        private final ArrayList<TransferFile> transferFiles = new ArrayList<TransferFile>();

        public TransferFileTableModel() {
        }

        @Override
        public int getRowCount() {
            return transferFiles.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Returning Boolean for column 0 tells the table the cell holds a checkbox value; an
            // index of 2 or more throws from the array.
            return COLUMN_TYPES[columnIndex];
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        /**
         * Reads directly from the row's TransferFile. A column other than 0 or 1 yields null.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            TransferFile transferFile = transferFiles.get(rowIndex);
            Object value;
            switch (columnIndex) {
                case MOVE_COLUMN:
                    value = transferFile.isMove();
                    break;
                case FILE_NAME_COLUMN:
                    value = transferFile.getFileName();
                    break;
                default:
                    value = null;
            }
            return value;
        }

        /**
         * Updates the move flag or the file name of the transfer file at the given row.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            TransferFile transferFile = transferFiles.get(rowIndex);
            switch (columnIndex) {
                case MOVE_COLUMN:
                    // The casts throw ClassCastException if an editor delivers a value of the
                    // wrong type for the column.
                    transferFile.setMove(Boolean.class.cast(aValue));
                    break;
                case FILE_NAME_COLUMN:
                    transferFile.setFileName(String.class.cast(aValue));
                    break;
                default:
                    break;
            }
        }

        /**
         * Every cell in both columns can be edited.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * A new list each call, holding the same TransferFile objects.
         */
        public List<TransferFile> getTransferFiles() {
            return new ArrayList<TransferFile>(transferFiles);
        }

        /**
         * Replaces all rows and fires a full data change, so the table redraws and resorts
         * everything.
         */
        public void setTransferFiles(ArrayList<TransferFile> transferFiles) {
            this.transferFiles.clear();
            this.transferFiles.addAll(transferFiles);
            fireTableDataChanged();
        }

        /**
         * rowIndex is a model index, not a view index; callers translate it first. An out-of-range
         * index throws before any event is fired.
         */
        public TransferFile removeTransferFileAt(int rowIndex) {
            final TransferFile file = transferFiles.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
            return file;
        }

        public void addTransferFile(TransferFile transferFile) {
            // The new row's index is the old size: with three rows, the file is added at index 3
            // and rows 3 to 3 are reported as inserted.
            final int row = transferFiles.size();
            transferFiles.add(transferFile);
            fireTableRowsInserted(row, row);
        }

        /**
         * The comparison is exact and case-sensitive; an empty table gives false. fileName must
         * not be null, because equals is called on it.
         */
        public boolean containsFileName(String fileName) {
            boolean contains = false;
            for (int i = 0; i < transferFiles.size(); i++) {
                if(fileName.equals(transferFiles.get(i).getFileName())) {
                    contains = true;
                }
            }
            return contains;
        }
    }
}
