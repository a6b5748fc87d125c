/*
 * Provides a Swing panel with an editable three-column table of file transfers: an action, a local
 * file and a remote file. The table sits in a scroll pane with a line-number row header and an
 * empty corner button. Rows live in a DefaultTableModel subclass where every cell can be edited.
 * Callers read or replace the whole row set through getTransfers and setTransfers, or add and
 * remove single rows. setRenderers installs the action combo box and the file-property renderers
 * and editors by column index, and it must run before setConnectionInfo, which only reaches a
 * remote-column editor that is already installed.
 */
package it.velrotix.integration.sftp.workflow.gui.swing;

import it.velrotix.integration.sftp.util.SFTPConnectionInfo;
import it.velrotix.integration.sftp.util.SFTPTransferFilePropertyEditor;
import it.velrotix.integration.sftp.util.SFTPTransferFilePropertyRenderer;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.UIComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class SFTPTransferFilesTable extends JPanel {
    /**
     * The labels are read from the SFTP resource bundle once, at class load, so a missing key
     * makes class initialization fail instead of showing a blank header.
     */
    private static final String ACTION = SFTPNodeManager.getString("sftp.label.action");
    private static final String LOCALE_FILE = SFTPNodeManager.getString("sftp.label.locale.file");
    private static final String REMOTE_FILE = SFTPNodeManager.getString("sftp.label.remote.file");
    private static final String GET = SFTPNodeManager.getString("sftp.label.get");
    private static final String PUT = SFTPNodeManager.getString("sftp.label.put");
    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;

    /**
     * The order of COLUMNS fixes the indices used throughout the class: 0 is the action, 1 the
     * local file and 2 the remote file; the action combo box offers GET then PUT.
     */
    static final Vector<String> COLUMNS = new Vector<String>();
    static final Vector<String> ACTIONS = new Vector<String>();

    static {
        COLUMNS.add(0, ACTION);
        COLUMNS.add(1, LOCALE_FILE);
        COLUMNS.add(2, REMOTE_FILE);
        ACTIONS.add(0, GET);
        ACTIONS.add(1, PUT);
    }

    protected JTable fileTable;
    private final JScrollPane filePane;
    private final DefaultTableModel model;
    private SFTPConnectionInfo sftpConnInfo;

    public SFTPTransferFilesTable(int rows, int columns) {
        this.setLayout(new GridBagLayout());
            model = new TransferFileTableModel(rows);
        this.fileTable = new JTable(model);
        // Only the bottom and right edges get a line, so the table's outline meets the header and
        // row-header borders without doubling.
        this.fileTable.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, DARK_LINE_COLOR));
        this.fileTable.getTableHeader().setDefaultRenderer(new PlainTableHeaderRenderer(DARK_LINE_COLOR));

        LineNumberRowHeader rowHeader = new LineNumberRowHeader(this.fileTable);

        this.filePane = new JScrollPane(this.fileTable);
        this.filePane.setRowHeaderView(rowHeader);
        this.filePane.setBorder(BorderFactory.createEmptyBorder());

        JButton selectAllButton = new JButton();
        selectAllButton.setIcon(null);
        selectAllButton.setText(null);
        selectAllButton.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
        selectAllButton.setContentAreaFilled(false);
        // The upper-left corner is the square above the row header and left of the column header;
        // the bordered button with no icon or text fills that gap.
        this.filePane.setCorner(JScrollPane.UPPER_LEFT_CORNER, selectAllButton);
        Dimension paneSize = new Dimension(400, 80);
        this.filePane.setPreferredSize(paneSize);
        UIComponent.constrain(this, this.filePane, 0, 0, 1, 1,
                              1, 1, 1, 11, 0);
    }

    /**
     * Editors are bound to column indices 0 to 2, and each call installs fresh instances; the
     * local editor is built with false and the remote editor with true.
     */
    public void setRenderers() {
        TableColumn actionsCol = this.fileTable.getColumnModel().getColumn(0);
        DefaultCellEditor actionsEditor = new DefaultCellEditor(new JComboBox(ACTIONS));
        actionsCol.setCellEditor(actionsEditor);

        TableColumn localCol = this.fileTable.getColumnModel().getColumn(1);
        localCol.setCellRenderer(new SFTPTransferFilePropertyRenderer());
        localCol.setCellEditor(new SFTPTransferFilePropertyEditor(false));

        TableColumn remoteCol = this.fileTable.getColumnModel().getColumn(2);
        remoteCol.setCellRenderer(new SFTPTransferFilePropertyRenderer());
        remoteCol.setCellEditor(new SFTPTransferFilePropertyEditor(true));
        actionsCol.setPreferredWidth(50);
        actionsCol.setMaxWidth(100);
        actionsCol.setMinWidth(30);
    }

	@SuppressWarnings("serial")
	class TransferFileTableModel extends DefaultTableModel {

        public TransferFileTableModel(int rows) {
            super(COLUMNS, rows);
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            return true;
        }

        @SuppressWarnings("all")
        public Class<?> getCellClassAt(final int row, final int column) {
            // The row is ignored, so each cell reports its column's class, which for
            // DefaultTableModel is Object.
            return this.getColumnClass(column);
        }
    }

    /**
     * Returns null for an index outside 0 to rowCount-1, for example -1 or rowCount; otherwise it
     * returns a map whose keys action, local and remote hold that row's three cells.
     */
    private HashMap<String, Object> getTransfer(int rowIndex) {
        HashMap<String, Object> transfer = null;
        if ((rowIndex >= 0) && (rowIndex < this.model.getRowCount())) {
            transfer = new HashMap<String, Object>();
            transfer.put("action", this.model.getValueAt(rowIndex, 0));
            transfer.put("local", this.model.getValueAt(rowIndex, 1));
            transfer.put("remote", this.model.getValueAt(rowIndex, 2));
        }
        return transfer;
    }

    public Vector<Vector<String>> getTransfers() {
        // Returns the model's own data vector through a raw cast, so each inner vector is one row
        // in column order and changes to it act on the table directly.
        return (Vector) this.model.getDataVector();
    }

    public void removeSelectedTransfers() {
        // getSelectedRows gives ascending indices, for example {1, 3}, so the loop below removes
        // row 3 and then row 1.
        int[] selRows = this.fileTable.getSelectedRows();
        // Drops any edit in progress without saving it before rows vanish, so the editor is not
        // left bound to a removed row.
        this.fileTable.editingCanceled(null);
        // remove from the last row so the remaining indices stay valid
        for (int i = selRows.length - 1; i >= 0; i--) {
            this.model.removeRow(selRows[i]);
        }
    }

    public void stopEditing() {
        CellEditor editor = this.fileTable.getCellEditor();
        if (editor != null) {
            // Commits the value being typed, so call this before getTransfers to include it; the
            // boolean result of stopCellEditing is ignored.
            editor.stopCellEditing();
        }
    }

    public void setTransfers(Vector<Vector<String>> transfers) {
        // Replacing the data vector together with the column identifiers fires a structure change,
        // and the JTable rebuilds its columns, so editors from setRenderers must be installed
        // again afterwards.
        this.model.setDataVector(transfers, COLUMNS);
    }

    public void addTransfer(Vector<Object> transfer) {
        // The row is appended at the end, and DefaultTableModel pads or truncates it to the three
        // columns.
        this.model.addRow(transfer);
    }

    public void removeTransfer(int rowId) {
        this.model.removeRow(rowId);
    }

    public void setConnectionInfo(SFTPConnectionInfo info) {
        this.sftpConnInfo = info;
        // The info is always stored, but it is forwarded only when the remote column already has
        // an editor, which is assumed to be the SFTPTransferFilePropertyEditor set by
        // setRenderers.
        TableColumn remoteCol = this.fileTable.getColumnModel().getColumn(2);
        if (remoteCol.getCellEditor() != null) {
            ((SFTPTransferFilePropertyEditor) remoteCol.getCellEditor()).setConnectionInfo(this.sftpConnInfo);
        }
    }
}
