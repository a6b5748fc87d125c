/*
 * Opens the PowerShell node editor on a fresh node and drives its dialogs with whenShown handlers,
 * registered before showDialog or the action shows them. One test sets values on the node, presses
 * OK and checks them after saving, with fork turning grid use off; the other runs the edit script
 * action, types a script and checks it is saved as the node's embedded script.
 */
package it.velrotix.integration.powershell.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The PowerShell editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PowerShellGNodeEditorTest
{
	@TempDir
	Path dir;

	private PowerShellNode node;
	private EditedNode<PowerShellNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(PowerShellNodeManager.class.getResource("/it/velrotix/integration/powershell/nodemanagers.list"),
			dir.toFile(), geometry -> new PowerShellNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithForkClearingUseGrid()
	{
		// Set before the dialog opens so the editor loads them; OK has to write them back
		// unchanged.
		node.setPriority(PowerShellNode.BELOWNORMAL);
		node.setUserVar("WHO");
		node.setFork(true);
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(PowerShellNode.BELOWNORMAL, node.getPriority());
		assertEquals("WHO", node.getUserVar());
		assertTrue(node.isFork());
		// After OK a forked node no longer uses the grid.
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		// Handles the script text dialog that the edit script action opens.
		whenShown(dialog -> {
			find(dialog, JTextArea.class, null).setText("$Y = [double]$X * 2\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The action is found by its localized label.
		edited.perform(edited.action(PowerShellNodeManager.getString("powershell.label.edit.script")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		// The embedded script lives under the node's user data folder, in scriptfile/.
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + PowerShellNode.POWERSHELL_SCRIPT_NAME), script);
		assertEquals("$Y = [double]$X * 2\n", Files.readString(script.toPath()));
	}
}
