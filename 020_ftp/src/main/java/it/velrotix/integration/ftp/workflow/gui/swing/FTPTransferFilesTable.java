/*
 * Swing panel with a four-column JTable of file transfers (action, local file, remote file,
 * transfer type), backed by a DefaultTableModel whose rows are Vectors in COLUMNS order. Callers
 * load rows with setTransfers and must then call setRenderers and then setConnectionInfo, because
 * replacing the data vector rebuilds the columns and drops their editors. getTransfers returns the
 * model's own row vector, and stopEditing commits any pending cell edit before that vector is
 * read.
 */
package it.velrotix.integration.ftp.workflow.gui.swing;

import it.velrotix.integration.ftp.util.FTPConnectionInfo;
import it.velrotix.integration.ftp.util.FTPTransferFilePropertyEditor;
import it.velrotix.integration.ftp.util.FTPTransferFilePropertyRenderer;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.plaf.PlainTableHeaderRenderer;
import it.velrotix.util.swing.LineNumberRowHeader;
import it.velrotix.util.swing.UIComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class FTPTransferFilesTable extends JPanel {

    /**
     * These shared static vectors supply the column headers and the choices for the two combo box
     * editors.
     */
    static final Vector<String> COLUMNS = new Vector<String>();
    static final Vector<String> ACTIONS = new Vector<String>();
    static final Vector<String> TRANSF_TYPES = new Vector<String>();
    // Data 
    private static final String ACTION = FTPNodeManager.getString("ftp.label.action");
    private static final String LOCALE_FILE = FTPNodeManager.getString("ftp.label.locale.file");
    private static final String REMOTE_FILE = FTPNodeManager.getString("ftp.label.remote.file");
    private static final String GET = FTPNodeManager.getString("ftp.label.get");
    private static final String PUT = FTPNodeManager.getString("ftp.label.put");
    private static final String TRANSFER_TYPE = FTPNodeManager.getString("ftp.label.transfer.type");
    public static final String TRANSFER_ASCII = FTPNodeManager.getString("ftp.label.transfer.ascii");
    public static final String TRANSFER_BINARY = FTPNodeManager.getString("ftp.label.transfer.binary");


    static {
        // The insertion indices fix the column positions; setRenderers and getTransfer address
        // columns 0 to 3 by these same indices.
        COLUMNS.add(0, ACTION);
        COLUMNS.add(1, LOCALE_FILE);
        COLUMNS.add(2, REMOTE_FILE);
        COLUMNS.add(3, TRANSFER_TYPE);
        ACTIONS.add(0, GET);
        ACTIONS.add(1, PUT);
        TRANSF_TYPES.add(0, TRANSFER_ASCII);
        TRANSF_TYPES.add(1, TRANSFER_BINARY);
    }
    protected JTable fileTable;
    private final JScrollPane filePane;
    private final DefaultTableModel model;
    private FTPConnectionInfo ftpConnInfo;
    
    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;


    /**
     * rows sets how many blank rows the model starts with.
     */
    public FTPTransferFilesTable(int rows, int columns) {

        setLayout(new GridBagLayout());

        model = new TransferFileTableModel(rows);
        fileTable = new JTable(model);
        fileTable.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, DARK_LINE_COLOR));
        fileTable.getTableHeader().setDefaultRenderer(new PlainTableHeaderRenderer(DARK_LINE_COLOR));
        // The row header shows a line number for each table row beside the scroll pane.
        LineNumberRowHeader rowHeader = new LineNumberRowHeader(fileTable);

        filePane = new JScrollPane(fileTable);
        filePane.setRowHeaderView(rowHeader);
        filePane.setBorder(BorderFactory.createEmptyBorder());

        // An empty, borderlined button fills the top-left corner square where the row header meets
        // the column header.
        JButton selectAllButton = new JButton();
        selectAllButton.setIcon(null);
        selectAllButton.setText(null);
        selectAllButton.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
        selectAllButton.setContentAreaFilled(false);
        filePane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, selectAllButton);

        // Preferred size is 400 by 80 pixels.
        Dimension paneSize = new Dimension(400, 80);
        filePane.setPreferredSize(paneSize);

        UIComponent.constrain(this, filePane,
                0, 0,           // gridx, gridy
                1, 1,           // gridwidth, gridheight
                1, 1,           // weightx, weighty
                GridBagConstraints.BOTH,
                GridBagConstraints.NORTH,
                0);
    }

    /**
     * Installs combo editors on the action and transfer-type columns, and file renderers and
     * editors on the local and remote columns. The local editor is built with false and the remote
     * one with true.
     */
    public void setRenderers() {
        TableColumn actionsCol = fileTable.getColumnModel().getColumn(0);
        DefaultCellEditor actionsEditor = new DefaultCellEditor(new JComboBox(FTPTransferFilesTable.ACTIONS));
        actionsCol.setCellEditor(actionsEditor);

        TableColumn localCol = fileTable.getColumnModel().getColumn(1);
        localCol.setCellRenderer(new FTPTransferFilePropertyRenderer());
        localCol.setCellEditor(new FTPTransferFilePropertyEditor(false));

        TableColumn remoteCol = fileTable.getColumnModel().getColumn(2);
        remoteCol.setCellRenderer(new FTPTransferFilePropertyRenderer());
        remoteCol.setCellEditor(new FTPTransferFilePropertyEditor(true));
        
        TableColumn transfTypeCol = fileTable.getColumnModel().getColumn(3);
        JComboBox transfCombo = new JComboBox(FTPTransferFilesTable.TRANSF_TYPES);
		// The transfer-type combo starts at index 0, the ASCII label.
		transfCombo.setSelectedIndex(0);
        DefaultCellEditor transfTypeEditor = new DefaultCellEditor(transfCombo);
        transfTypeCol.setCellEditor(transfTypeEditor);

        // Only the two combo columns get width limits, so the two file columns share the remaining
        // width.
        actionsCol.setPreferredWidth(50);
        actionsCol.setMaxWidth(100);
        actionsCol.setMinWidth(30);
        
        transfTypeCol.setPreferredWidth(100);
        transfTypeCol.setMaxWidth(150);
        transfTypeCol.setMinWidth(50);
    }

    /**
     * Returns null for an index outside 0 to rowCount minus 1; otherwise it returns a map with the
     * four cells under the keys action, local, remote and transftype.
     */
    private HashMap<String, Object> getTransfer(int rowIndex) {
        HashMap<String, Object> transfer = null;
        if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
            transfer = new HashMap<String, Object>();
            transfer.put("action", model.getValueAt(rowIndex, 0));
            transfer.put("local", model.getValueAt(rowIndex, 1));
            transfer.put("remote", model.getValueAt(rowIndex, 2));
            transfer.put("transftype", model.getValueAt(rowIndex, 3));
        }
        return transfer;
    }

    /**
     * Returns DefaultTableModel's own data vector rather than a copy, so later edits to the table
     * change this same vector.
     */
    @SuppressWarnings("unchecked")
    public Vector<Vector<String>> getTransfers() {
        return (Vector) model.getDataVector();
    }

    public void removeSelectedTransfers() {
        int[] selRows = fileTable.getSelectedRows();
        // Drops the active cell editor first, so a pending edit is not written into a row that is
        // about to be removed or moved.
        fileTable.editingCanceled(null);
        // remove from the last row so earlier indices stay valid
        for (int i = selRows.length - 1; i >= 0; i--) {
            // Example: with rows 1 and 3 selected, row 3 is removed first, and row 1 then still
            // names the right row.
            model.removeRow(selRows[i]);
        }
    }

    
  /**
   * Does nothing when no cell is being edited; otherwise the editor's value is committed to the
   * model.
   */
  public void stopEditing() {
		CellEditor editor = fileTable.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
	}
    
    /**
     * DefaultTableModel signals a structure change here, so the JTable rebuilds its columns;
     * setRenderers must follow.
     */
    @SuppressWarnings("unchecked")
    public void setTransfers(Vector<Vector<String>> transfers) {
        model.setDataVector(transfers, COLUMNS);
    }

    /**
     * With null, DefaultTableModel adds a row whose four cells are all null, which is how a blank
     * transfer row is added.
     */
    @SuppressWarnings("unchecked")
    public void addTransfer(Vector<Object> transfer) {
        model.addRow(transfer);
    }

    /**
     * DefaultTableModel throws ArrayIndexOutOfBoundsException for a rowId outside the current
     * rows.
     */
    public void removeTransfer(int rowId) {
        model.removeRow(rowId);
    }

    /**
     * Built over the shared COLUMNS vector, so its headers are the four labels filled in by the
     * static block.
     */
    class TransferFileTableModel extends DefaultTableModel {

        @SuppressWarnings("unchecked")
        public TransferFileTableModel(int rows) {
            super(FTPTransferFilesTable.COLUMNS, rows);
        }

        /**
         * Every cell is editable, including the action and transfer-type columns, which are edited
         * through combo boxes.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Per-cell class lookup just returns the column's class, so all cells in a column are
         * treated alike.
         */
        public Class<?> getCellClassAt(int row, int column) {
            return getColumnClass(column);
        }
    }

	/**
	 * The info is stored but forwarded only when the remote column already has an editor, which
	 * setRenderers installs; the editor is assumed to be an FTPTransferFilePropertyEditor.
	 */
	public void setConnectionInfo(FTPConnectionInfo info) {
		ftpConnInfo = info;
		TableColumn remoteCol = fileTable.getColumnModel().getColumn(2);
		if (remoteCol.getCellEditor() != null) {
			((FTPTransferFilePropertyEditor)remoteCol.getCellEditor()).setConnectionInfo(ftpConnInfo);
		}
	}

}
