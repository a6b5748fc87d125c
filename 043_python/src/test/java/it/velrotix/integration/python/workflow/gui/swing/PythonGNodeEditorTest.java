/*
 * Opens the Python node's editor through EditedNode, with a fresh node and geometry before each
 * test. whenShown handlers act on the dialog once it is shown. One test checks that OK keeps the
 * settings the node already had. The other runs the edit script action, types a script, picks Unix
 * line ends and checks the file written into the node's user data folder.
 */
package it.velrotix.integration.python.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Python editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PythonGNodeEditorTest
{
	@TempDir
	Path dir;

	private PythonNode node;
	private EditedNode<PythonNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(PythonNodeManager.class.getResource("/it/velrotix/integration/python/nodemanagers.list"),
			dir.toFile(), geometry -> new PythonNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesThePythonSettings()
	{
		// These values are set before the dialog opens, so the test passes only if the editor
		// loads them into its fields and OK writes them back unchanged.
		node.setExitVar("EXIT");
		node.setPythonPath("/opt/lib;/srv/lib");
		node.setFork(true);
		node.setIdVar("ID");
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("EXIT", node.getExitVar());
		assertEquals("/opt/lib;/srv/lib", node.getPythonPath());
		assertTrue(node.isFork());
		assertEquals("ID", node.getIdVar());
		// A variable that was never set stays null after OK.
		assertNull(node.getUserVar());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		whenShown(dialog -> {
			find(dialog, JTextArea.class, null).setText("Y = 1\n");
			// Searches the siblings of the first combo box for the one whose first item is a
			// LineSeparator, because the dialog can hold more than one combo box.
			for (Component box : find(dialog, JComboBox.class, null).getParent().getComponents())
			{
				if (box instanceof JComboBox && ((JComboBox<?>) box).getItemAt(0) instanceof LineSeparator)
				{
					((JComboBox<?>) box).setSelectedItem(LineSeparator.UNIX);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The action is found by its label. Running it shows the dialog answered by the handler
		// registered above.
		edited.perform(edited.action(PythonNodeManager.getString("python.label.edit.script")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		// With no script file chosen before, the action creates one at
		// scriptfile/PYTHON_SCRIPTNAME under the node's user data folder, resolved through the
		// node's URI handler.
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + PythonNode.PYTHON_SCRIPTNAME), script);
		assertEquals("Y = 1\n", Files.readString(script.toPath()));
		assertEquals(LineSeparator.UNIX, node.getTermination());
		// The node records the saved file's modification time.
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
