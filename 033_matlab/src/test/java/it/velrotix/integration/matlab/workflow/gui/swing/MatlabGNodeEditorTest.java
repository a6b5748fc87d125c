/*
 * Drives the MATLAB node's configuration editor through the EditedNode harness. Each test builds a
 * fresh node in its own temporary directory. One test registers a click on OK before opening the
 * dialog and then checks which properties were kept. The other invokes the edit-script action and
 * waits for the editor's copy of the script to appear.
 */
package it.velrotix.integration.matlab.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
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
 * The MATLAB editor as the host opens it, under Xvfb: its dialog, and its edit script action with the stand-in
 * MATLAB (the pom gives the tests an EDITOR that copies the script it opens to script.m.edited).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MatlabGNodeEditorTest
{
	/**
	 * JUnit gives each test a new directory, which createNode hands to EditedNode.
	 */
	@TempDir
	Path dir;

	private MatlabNode node;
	private EditedNode<MatlabNode> edited;

	@BeforeEach
	void createNode()
	{
		// The lambda is how EditedNode gets a node bound to the geometry it builds from the
		// module's descriptor list.
		edited = new EditedNode<>(MatlabNodeManager.class.getResource("/it/velrotix/integration/matlab/nodemanagers.list"),
			dir.toFile(), geometry -> new MatlabNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithBlankVariableNamesAsNone()
	{
		node.setInitCommand("format long");
		node.setDebugMode(true);
		node.setExitVar("status");
		node.setShareWorkspace(true);
		// A user variable of one space counts as blank, so OK must store null for it, while the
		// non-blank exit variable is kept.
		node.setUserVar(" ");
		// The handler is registered before showDialog so that the click is waiting when a dialog
		// with an OK button appears.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("format long", node.getInitCommand());
		assertTrue(node.isDebugMode());
		assertEquals("status", node.getExitVar());
		assertTrue(node.isShareWorkspace());
		assertNull(node.getUserVar());
	}

	@Test
	void editScriptOpensTheScriptWithMatlabEdit() throws Exception
	{
		// The quote in the file name checks that a path containing it still reaches the editor.
		File script = Files.writeString(dir.resolve("it's.m"), "y = 1;\n").toFile();
		node.setMFile(script.toURI());
		Action action = edited.action(MatlabNodeManager.getString("matlab.label.edit.script"));
		assertTrue(action.isEnabled());
		edited.perform(action);
		File editedCopy = new File(script.getPath() + ".edited");
		// The copy appears asynchronously, so the test polls every 50 ms; if the copy never
		// appears, the class-level 60-second timeout ends the loop.
		while (!editedCopy.isFile())
		{
			Thread.sleep(50);
		}
		assertEquals("y = 1;\n", Files.readString(editedCopy.toPath()));
	}
}
