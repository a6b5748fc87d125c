/*
 * Drives the DOS batch node editor through EditedNode. Each test arms a handler with whenShown
 * before the call that opens the dialog, and that handler fills fields and clicks OK. createNode
 * builds a fresh node at (0, 0, 0) in the temp directory before each test, so no edits carry over
 * between tests.
 */
package it.velrotix.integration.dosbatch.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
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

/** The DOS batch editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DOSBatchGNodeEditorTest
{
	@TempDir
	Path dir;

	private DOSBatchNode node;
	private EditedNode<DOSBatchNode> edited;

	@BeforeEach
	void createNode()
	{
		// The descriptor resource gives the same manager the module registers, and the factory
		// builds the node inside the geometry that EditedNode creates in the temp directory.
		edited = new EditedNode<>(DOSBatchNodeManager.class.getResource("/it/velrotix/integration/dosbatch/nodemanagers.list"),
			dir.toFile(), geometry -> new DOSBatchNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithForkClearingUseGridAndBlankNamesUnset()
	{
		node.setPriority(DOSBatchNode.HIGH);
		node.setIdVar("RUN_ID");
		node.setFork(true);
		// A project variable of a single space is set so the test can check that OK clears blank
		// names.
		node.setPrjVar(" ");
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(DOSBatchNode.HIGH, node.getPriority());
		assertEquals("RUN_ID", node.getIdVar());
		// The blank name is stored as null, not as a space.
		assertEquals(null, node.getPrjVar());
		assertTrue(node.isFork());
		// OK saved fork as true, and with fork set useGrid comes back false.
		assertFalse(node.useGrid());
		// The preferences action stays enabled after saving.
		assertTrue(edited.action(DOSBatchNodeManager.getString("dosbatch.label.preferences")).isEnabled());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScriptWithDosLines() throws Exception
	{
		whenShown(dialog -> {
			// The script editor gets LF lines here.
			find(dialog, JTextArea.class, null).setText("@echo off\necho hello\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The edit script action opens the dialog, and the handler armed above fills it and clicks
		// OK.
		edited.perform(edited.action(DOSBatchNodeManager.getString("dosbatch.label.edit.script")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		// No script existed before, so one was created under the node's user data directory in
		// scriptfile/.
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + DOSBatchNode.DOSBATCH_SCRIPT_NAME), script);
		// Saving turned every LF into CRLF.
		assertEquals("@echo off\r\necho hello\r\n", Files.readString(script.toPath()));
		// The node's recorded last-modified time equals the saved file's.
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
