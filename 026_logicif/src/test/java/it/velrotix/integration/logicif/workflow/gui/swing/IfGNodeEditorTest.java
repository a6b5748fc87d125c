/*
 * Opens the If node's configuration editor and drives it through nested dialog handlers. The
 * handlers set the id and user variable rows, open the script pad from the expression cell, type a
 * new expression, then press OK on both dialogs. The test checks that OK stores the new expression
 * and id variable and clears the user variable that was set to a blank.
 */
package it.velrotix.integration.logicif.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.logicif.workflow.IfNode;
import it.velrotix.integration.logicif.workflow.library.IfNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The If editor as the host opens it, under Xvfb: the expression edited in the script pad, OK saving the node. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class IfGNodeEditorTest
{
	/** @return the row of the property with that label */
	private static int row(CategoryTable table, String label)
	{
		// The label must be in the table; the loop has no other exit.
		for (int row = 0;; row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				return row;
			}
		}
	}

	@Test
	void expressionEditedInTheScriptPadAndVariableNamesAreSavedOnOk()
	{
		// The geometry is built from the module's descriptor alone, with no job directory.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			IfNodeManager.class.getResource("/it/velrotix/integration/logicif/nodemanagers.list"), null);
		IfNode node = new IfNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		node.setExpression("X > 1");
		node.setUserVar("who");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// The handler is registered before showEditorDialog so it acts on the dialog that call
		// opens.
		whenShown(editor.getTitle(), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			table.setValueAt("did", row(table, IfNodeManager.getString("if.label.set.id")), 1);
			// A single space for the user variable is expected to save as null (checked below).
			table.setValueAt(" ", row(table, IfNodeManager.getString("if.label.set.user")), 1);
			// Registered before editCellAt, which opens the script pad. The editor's OK is queued
			// with invokeLater so it runs after the pad's OK has closed the pad.
			whenShown(CalculatorExpressionEditor.TITLE, pad -> {
				find(pad, JTextArea.class, null).setText("X > 2 || did == '1'");
				find(pad, JButton.class, SwingUtils.OK_LABEL).doClick();
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			table.editCellAt(row(table, IfNodeManager.getString("if.label.if.expression")), 1);
		});
		// Expects the saved expression, the id variable "did", and no user variable.
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(geometry))));
		assertEquals("X > 2 || did == '1'", node.getExpression());
		assertEquals("did", node.getIdVar());
		assertNull(node.getUserVar());
	}
}
