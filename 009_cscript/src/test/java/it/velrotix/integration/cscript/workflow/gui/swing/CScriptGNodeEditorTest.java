/*
 * Opens the script nodes' editors on nodes made through EditedNode and drives the dialogs from
 * callbacks. Each whenShown callback is registered before the call that opens the dialog, and the
 * callback presses OK. The Timeout runs each test on a separate thread and caps it at 60 seconds.
 */
package it.velrotix.integration.cscript.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cscript.workflow.JScriptNode;
import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The VBScript and JScript editors as the host opens them, under Xvfb: their dialog and their edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CScriptGNodeEditorTest
{
	private static final URL DESCRIPTOR = VBScriptNodeManager.class.getResource("/it/velrotix/integration/cscript/nodemanagers.list");

	@TempDir
	Path dir;

	@Test
	void okSavesTheVBScriptNodeWithForkClearingUseGrid()
	{
		EditedNode<VBScriptNode> edited = new EditedNode<>(DESCRIPTOR, dir.toFile(), geometry -> new VBScriptNode(geometry, 0, 0, 0));
		VBScriptNode node = edited.node;
		node.setPriority(VBScriptNode.LOW);
		node.setExitVar("RC");
		node.setFork(true);
		// The callback only clicks OK, so the settings made above must survive the dialog.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(VBScriptNode.LOW, node.getPriority());
		assertEquals("RC", node.getExitVar());
		// Fork was set to true, and afterwards the node reports no grid use.
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedJScript() throws Exception
	{
		EditedNode<JScriptNode> edited = new EditedNode<>(DESCRIPTOR, dir.toFile(), geometry -> new JScriptNode(geometry, 0, 0, 0));
		JScriptNode node = edited.node;
		whenShown(dialog -> {
			// Fills the first text area with the script, and OK saves it.
			find(dialog, JTextArea.class, null).setText("var Y = X * 2;\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// Triggers the node's edit script action by its label.
		edited.perform(edited.action(JScriptNodeManager.getString("js.label.edit.script")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		// The script is created under the node's user-data directory as scriptfile/J_SCRIPT_NAME.
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + JScriptNode.J_SCRIPT_NAME), script);
		// The saved file ends its line with \r\n, though the text typed used \n.
		assertEquals("var Y = X * 2;\r\n", Files.readString(script.toPath()));
	}
}
