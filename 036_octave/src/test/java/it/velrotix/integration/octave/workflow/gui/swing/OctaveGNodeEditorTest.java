/*
 * Opens the Octave node's editor through EditedNode, with a fresh node in its own temporary
 * directory for each test. One test sets the node's fields, confirms the dialog with OK and checks
 * what was written back. The other runs the edit script action and waits for the copy the
 * configured editor leaves next to the script. The class timeout also bounds that test's polling
 * loop, which has no limit of its own.
 */
package it.velrotix.integration.octave.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Octave editor as the host opens it, under Xvfb: its dialog, and its edit script action with the real
 * Octave (the pom gives the tests an EDITOR that copies the script it opens to script.m.edited).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OctaveGNodeEditorTest
{
	@TempDir
	Path dir;

	private OctaveNode node;
	private EditedNode<OctaveNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(OctaveNodeManager.class.getResource("/it/velrotix/integration/octave/nodemanagers.list"),
			dir.toFile(), geometry -> new OctaveNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithBlankVariableNamesAsNone()
	{
		// Set before the dialog opens so it loads them; OK must write them back unchanged.
		node.setInitCommand("format long");
		node.setDebugMode(true);
		node.setPrjVar("prj");
		// A single blank comes back as null after OK, as the last assertion checks.
		node.setUserVar(" ");
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("format long", node.getInitCommand());
		assertTrue(node.isDebugMode());
		assertEquals("prj", node.getPrjVar());
		assertNull(node.getUserVar());
	}

	@Test
	void editScriptOpensTheScriptWithOctaveEdit() throws Exception
	{
		File script = Files.writeString(dir.resolve("model.m"), "y = 1;\n").toFile();
		node.setMFile(script.toURI());
		Action action = edited.action(OctaveNodeManager.getString("octave.label.edit.script"));
		// The action is expected to be enabled because an m-file is set on the node.
		assertTrue(action.isEnabled());
		closeWhenDone(OctaveNodeManager.getString("octave.label.starting.octave"));
		edited.perform(action);
		File editedCopy = new File(script.getPath() + ".edited");
		// Polls every 50 ms until the copy exists; if it never appears, the 60 s class timeout
		// ends the test.
		while (!editedCopy.isFile())
		{
			Thread.sleep(50);
		}
		// The copy holds the script exactly as written, which shows the action opened that very
		// file.
		assertEquals("y = 1;\n", Files.readString(editedCopy.toPath()));
	}
}
