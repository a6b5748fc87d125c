/*
 * Drives the Switch node's configuration dialog. A handler registered with whenShown fills the
 * property table by label and presses OK while showEditorDialog waits for the outcome. The node's
 * saved fields are checked afterwards. The geometry here is given no working directory.
 */
package it.velrotix.integration.logicswitch.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.logicswitch.workflow.SwitchNode;
import it.velrotix.integration.logicswitch.workflow.library.SwitchNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The Switch editor as the host opens it, under Xvfb: the values typed in its table saved on OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SwitchGNodeEditorTest
{
	/** Sets the value of the property with that label as if typed in the table. */
	private static void type(CategoryTable table, String labelKey, String value)
	{
		// The loop stops only on a match, so every label passed in must be present. The label is
		// read from column 0 and the value goes into column 1 of the same row.
		for (int row = 0;; row++)
		{
			if (SwitchNodeManager.getString(labelKey).equals(table.getValueAt(row, 0)))
			{
				table.setValueAt(value, row, 1);
				return;
			}
		}
	}

	@Test
	void okSavesTheTypedExpressionAndVariableNames()
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			SwitchNodeManager.class.getResource("/it/velrotix/integration/logicswitch/nodemanagers.list"), null);
		SwitchNode node = new SwitchNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		// Set beforehand, so that typing an empty value for it can be seen to clear it to null.
		node.setPrjVar("prj");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// Registered before the dialog opens, because showEditorDialog does not return until the
		// dialog is answered.
		whenShown(editor.getTitle(), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			type(table, "switch.label.switch.expression", "cwd.length");
			type(table, "switch.label.set.cwd", "cwd");
			type(table, "switch.label.set.prj", "");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// True means the dialog closed through OK, and the node then carries the typed values.
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(geometry))));
		assertEquals("cwd.length", node.getExpression());
		assertEquals("cwd", node.getCwdVar());
		assertNull(node.getPrjVar());
	}
}
