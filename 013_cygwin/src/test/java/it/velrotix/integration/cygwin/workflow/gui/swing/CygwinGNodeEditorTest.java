/*
 * Before each test, creates a fresh CygwinNode in a geometry read with the module's descriptor,
 * through EditedNode. One test sets the priority, the PWD variable and fork, presses OK, and
 * checks that these values survive and that grid use is off. The other runs the edit script
 * action, types a script into the dialog's text area, presses OK, and checks where the script file
 * was saved, what it contains and its time stamp.
 */
package it.velrotix.integration.cygwin.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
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

/** The Cygwin editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CygwinGNodeEditorTest
{
	@TempDir
	Path dir;

	private CygwinNode node;
	private EditedNode<CygwinNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(CygwinNodeManager.class.getResource("/it/velrotix/integration/cygwin/nodemanagers.list"),
			dir.toFile(), geometry -> new CygwinNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithForkClearingUseGrid()
	{
		node.setPriority(CygwinNode.BELOWNORMAL);
		node.setPwdVar("MY_PWD");
		// Fork is turned on before the dialog opens; after OK, useGrid must be false.
		node.setFork(true);
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(CygwinNode.BELOWNORMAL, node.getPriority());
		assertEquals("MY_PWD", node.getPwdVar());
		assertTrue(node.isFork());
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		// The handler fills the dialog's text area and presses OK when the script editor appears.
		whenShown(dialog -> {
			find(dialog, JTextArea.class, null).setText("echo hello\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(CygwinNodeManager.getString("cygwin.label.edit.script")));
		// The node's URI handler resolves the script file to a path under its user data folder, in
		// scriptfile/ with the Cygwin script name.
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + CygwinNode.CYGWIN_SCRIPT_NAME), script);
		assertEquals("echo hello\n", Files.readString(script.toPath()));
		// The node's last-modified time must match the saved file's, so the node records when the
		// script was saved.
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
