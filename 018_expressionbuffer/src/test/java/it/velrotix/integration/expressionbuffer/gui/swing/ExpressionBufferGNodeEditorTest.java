/*
 * Drives the expression buffer's editor, its popup actions and its summary table in Swing, each
 * test starting from a buffer joined to one input node. Dialogs are answered by handlers
 * registered with whenShown before the action that opens them, so each handler is in place when
 * its dialog appears. Work on the panel's Swing components runs on the event thread through
 * invokeAndWait or invokeLater. Results that a handler finds are passed out through one-element
 * arrays and checked after the dialog closes.
 */
package it.velrotix.integration.expressionbuffer.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.procint.workflow.gui.swing.ParametricGNodeEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The buffer's editor, its popup actions and its summary table as the host opens them, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExpressionBufferGNodeEditorTest
{
	@TempDir
	Path dir;

	private EditedNode<ExpressionBufferNode> edited;
	private ExpressionBufferNode node;

	/** A buffer (ExpressionBuffer2) with the input node Input1 joined to it. */
	@BeforeEach
	void createNode()
	{
		// The input is added to the geometry and joined from its connector 2 to the buffer's
		// connector 0, so the buffer offers Input1 as a variable.
		edited = new EditedNode<>(ExpressionBufferNodeManager.class.getResource("/it/velrotix/integration/expressionbuffer/nodemanagers.list"),
			dir.toFile(), geometry -> {
				InputNode input = new InputNode(geometry, 0, 0, 0);
				geometry.addNode(input);
				ExpressionBufferNode buffer = new ExpressionBufferNode(geometry, 0, 0, 0);
				geometry.getEdges().add(new Edge(input.getConnector(2), buffer.getConnector(0)));
				return buffer;
			});
		node = edited.node;
	}

	/**
	 * Returns the row whose first column holds label; the loop has no bound, so the label must be
	 * in the table.
	 */
	private static int row(CategoryTable table, String label)
	{
		for (int row = 0;; row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				return row;
			}
		}
	}

	@Test
	void theExpressionIsEditedInTheScriptPadOfferingTheInputsAndSavedOnOk()
	{
		// A one-element array, because the handler is a lambda and can only write through an
		// effectively final holder.
		String[] offered = new String[1];
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			// Renames the buffer through the table's name row; column 1 holds the values.
			table.setValueAt("Total", row(table, ParametricGNodeEditor.NAME_LABEL), 1);
			// Registered before editCellAt below opens the script pad from the expression row.
			whenShown(CalculatorExpressionEditor.TITLE, pad -> {
				TreeModel variables = find(pad, JTree.class, null).getModel();
				// The first child of the first category under the root, which is the first
				// variable offered and is expected to be Input1.
				offered[0] = variables.getChild(variables.getChild(variables.getRoot(), 0), 0).toString();
				find(pad, JTextArea.class, null).setText("Input1 * 2");
				find(pad, JButton.class, SwingUtils.OK_LABEL).doClick();
				// Queued to run after the pad's handler returns, so the outer dialog's OK is
				// clicked once the pad has closed.
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			table.editCellAt(row(table, ExpressionBufferNodeManager.getString("expressionbuffer.label.expression")), 1);
		});
		assertTrue(edited.showDialog());
		assertEquals("Input1", offered[0]);
		assertEquals("Input1 * 2", node.getExpression());
		assertEquals("Total", node.getName());
	}

	@Test
	void thePopupEditsTheExpressionAndChangesTheTypeWhileNothingFollows()
	{
		whenShown(edited.editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.CANCEL_LABEL).doClick());
		edited.showDialog();
		whenShown(CalculatorExpressionEditor.TITLE, pad -> {
			// A vector literal built from the input; the assertion below expects it as the stored
			// expression.
			find(pad, JTextArea.class, null).setText("[Input1, 1]");
			find(pad, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.popupAction(ExpressionBufferNodeManager.getString("expressionbuffer.edit.expression")));
		assertEquals("[Input1, 1]", node.getExpression());
		// Changing the type to Vector while nothing follows the buffer makes its data type
		// double[].
		whenShown("Change Type", dialog -> {
			find(dialog, JComboBox.class, null).setSelectedItem("Vector");
			find(dialog, JButton.class, "OK").doClick();
		});
		edited.perform(edited.popupAction("Change Type"));
		assertEquals(double[].class, node.getDataType());
		// Once an output node is joined to connector 2, the same action is disabled.
		OutputNode out = new OutputNode(node.getWorkflowGeometry(), 0, 0, 0);
		node.getWorkflowGeometry().addNode(out);
		node.getWorkflowGeometry().getEdges().add(new Edge(node.getConnector(2), out.getConnector(0)));
		assertFalse(edited.popupAction("Change Type").isEnabled());
	}

	/**
	 * Searches a menu tree depth first for an item with that text, and returns null if none is
	 * found at any depth.
	 */
	private static JMenuItem item(MenuElement menu, String text)
	{
		for (MenuElement child : menu.getSubElements())
		{
			JMenuItem found = child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()) ? (JMenuItem) child : item(child, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	@Test
	void theSummaryTableEditsCopiesPastesAndSortsAllBuffers() throws Exception
	{
		node.setExpression("Input1");
		// The panel lists buffers, not the input node, so there is one row here.
		ExpressionBufferSummaryPanel panel = (ExpressionBufferSummaryPanel) node.getNodeManager()
			.getSummaryPanel(new WorkflowEditor(node.getWorkflowGeometry().getWorkflowModel(), null));
		ExpressionBufferSummaryTableModel model = (ExpressionBufferSummaryTableModel) panel.getModel();
		assertEquals(1, model.getRowCount());
		model.setValueAt("Input1 + 1", 0, ExpressionBufferSummaryTableModel.EXPRESSION_INDEX);
		assertEquals("Input1 + 1", node.getExpression());
		assertFalse(model.isCellEditable(0, ExpressionBufferSummaryTableModel.TYPE_INDEX));
		// Input1 is already the input node's name, and renaming the buffer to it is refused with
		// an exception.
		assertThrows(IllegalArgumentException.class, () -> model.setValueAt("Input1", 0, ExpressionBufferSummaryTableModel.NAME_INDEX));

		SwingUtilities.invokeAndWait(() -> item(panel.getPopupMenu(node), "Copy to clipboard").doClick());
		// Copy writes a header line and then one tab-separated line per buffer; the buffer's
		// default name here is ExpressionBuffer2.
		assertEquals("Name\tType\tExpression\nExpressionBuffer2\tScalar\tInput1 + 1",
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// Pasting the row for Twice creates a buffer with that name, type Vector (double[]) and
		// the given expression.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Name\tType\tExpression\nTwice\tVector\t[Input1, 2]"), null);
		SwingUtilities.invokeAndWait(() -> item(panel.getPopupMenu(node), "Paste from clipboard").doClick());
		ExpressionBufferNode twice = (ExpressionBufferNode) node.getWorkflowGeometry().getNodeFromName("Twice");
		assertEquals(double[].class, twice.getDataType());
		assertEquals("[Input1, 2]", twice.getExpression());
		// After the inverse sort, Twice, the buffer added last, is at model row 0.
		SwingUtilities.invokeAndWait(() -> item(panel.getPopupMenu(node), "Sort inversely").doClick());
		assertEquals(twice, model.nodeAt(0));
	}

	@Test
	void theSummaryTableSortedByNameEditsTheExpressionOfTheRowShown() throws Exception
	{
		ExpressionBufferNode other = new ExpressionBufferNode(node.getWorkflowGeometry(), 0, 0, 0);
		node.getWorkflowGeometry().addNode(other);
		ExpressionBufferSummaryPanel panel = (ExpressionBufferSummaryPanel) node.getNodeManager()
			.getSummaryPanel(new WorkflowEditor(node.getWorkflowGeometry().getWorkflowModel(), null));
		ExpressionBufferSummaryTableModel model = (ExpressionBufferSummaryTableModel) panel.getModel();
		// These are in model order before any sorting; the names set next make a sort by name
		// reverse that order.
		ExpressionBufferNode first = model.nodeAt(0);
		ExpressionBufferNode second = model.nodeAt(1);
		first.setName("B");
		first.setExpression("Input1");
		second.setName("A");
		second.setExpression("1");
		String[] shown = new String[1];
		whenShown(CalculatorExpressionEditor.TITLE, pad -> {
			JTextArea text = find(pad, JTextArea.class, null);
			shown[0] = text.getText();
			text.setText("Input1 * 2");
			find(pad, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			// Sorting by name shows A, the second buffer, in view row 0; editCellAt takes view
			// rows, so the edit must reach the node shown there.
			panel.getTable().getRowSorter().toggleSortOrder(ExpressionBufferSummaryTableModel.NAME_INDEX);
			panel.getTable().editCellAt(0, ExpressionBufferSummaryTableModel.EXPRESSION_INDEX);
			// The '...' button in the cell editor opens the script pad handled above, which first
			// shows A's expression, '1'.
			find((Container) panel.getTable().getEditorComponent(), JButton.class, "...").doClick();
			// Commits the pad's text to the node of the edited row.
			panel.getTable().getCellEditor().stopCellEditing();
		});
		assertEquals("1", shown[0]);
		assertEquals("Input1 * 2", second.getExpression());
		// The first buffer, in model row 0, is left untouched.
		assertEquals("Input1", first.getExpression());
	}
}
