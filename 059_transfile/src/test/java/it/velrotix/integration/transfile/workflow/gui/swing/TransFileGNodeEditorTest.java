/*
 * Drives the transfer file editor dialog. Each test puts transfer files on a fresh node and
 * registers with whenShown the edits to make once the table dialog is shown. It then opens the
 * dialog through the manager's configuration editor and checks the node's patterns and move flags.
 * Column 0 of the table is the move flag and column 1 the file name.
 */
package it.velrotix.integration.transfile.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.transfile.workflow.TransFileNode.TransferFile;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.gui.swing.GNode;

import com.jidesoft.grid.SortableTable;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The transfer file editor as the host opens it, under Xvfb: a pattern added, one removed, a move ticked, then OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TransFileGNodeEditorTest {

	@Test
	void okSavesAddedPatternsAndMoveFlags() {
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
				TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"), null);
		TransFileNode node = new TransFileNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		node.setTransferFiles(List.of(new TransferFile("*.txt", false), new TransferFile("*.log", false)));

		whenShown(SortableTable.class, dialog -> {
			SortableTable table = find(dialog, SortableTable.class, null);
			// Row 1 is *.log, so the remove button drops it and leaves *.txt.
			table.setRowSelectionInterval(1, 1);
			find(dialog, AbstractButton.class, TransFileNodeManager.getString("transfile.label.remove.file")).doClick();
			// Ticks move for the remaining *.txt row.
			table.setValueAt(Boolean.TRUE, 0, 0);
			whenShown(JOptionPane.class, input -> {
				find(input, JTextField.class, null).setText("out/**");
				find(input, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick();
			});
			// the add button returns once its input dialog has closed and the pattern is added
			find(dialog, AbstractButton.class, TransFileNodeManager.getString("transfile.label.add.file")).doClick();
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// showEditorDialog returns once the dialog closes; true is expected after OK.
		assertTrue(node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null,
				new GNode(node, geometry.getWorkflowModel())));

		assertEquals(List.of("*.txt", "out/**"), node.getDesignFiles());
		assertTrue(node.getTransferFiles().get(0).isMove());
		assertEquals(false, node.getTransferFiles().get(1).isMove());
	}

	@Test
	void okKeepsAFileNameStillBeingTyped() {
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
				TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"), null);
		TransFileNode node = new TransFileNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		node.setTransferFiles(List.of(new TransferFile("*.txt", false)));

		whenShown(SortableTable.class, dialog -> {
			SortableTable table = find(dialog, SortableTable.class, null);
			// the manager's one editor may still hold the edit of a failed earlier try
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
			// Starts an edit of the name cell of row 0 and types into its text field without
			// committing.
			table.editCellAt(0, 1);
			((JTextField) table.getEditorComponent()).setText("*.dat");
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null,
				new GNode(node, geometry.getWorkflowModel())));

		// OK commits the edit still open, so *.dat replaces *.txt.
		assertEquals(List.of("*.dat"), node.getDesignFiles());
	}
}
