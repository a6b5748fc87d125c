/*
 * Opens the calculator node editor on a new node and drives its dialogs through EditorDialogs. A
 * handler registered with whenShown clicks buttons or types text once a dialog with the matching
 * title appears, so it must be set up before the call that opens the dialog. The first test
 * confirms the main dialog with OK. The second edits the embedded script through the editor's
 * action and checks the file it saves and the node fields that go with it.
 */
package it.velrotix.integration.calculator.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.LineSeparator;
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

/** The calculator editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalculatorGNodeEditorTest
{
	@TempDir
	Path dir;

	private CalculatorNode node;
	private EditedNode<CalculatorNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// Builds the edited node from the module's node manager list and this test's directory;
		// the factory makes the new CalculatorNode.
		edited = new EditedNode<>(CalculatorNodeManager.class.getResource("/it/velrotix/integration/calculator/nodemanagers.list"),
			dir.toFile(), geometry -> new CalculatorNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	@Test
	void okSavesTheNodeWithForkTurningGridOff()
	{
		// These values are set before the dialog opens, so the OK click below has to keep them or
		// change them.
		node.setPwdVar("cwd");
		node.setUseGrid(true);
		whenShown(edited.editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("cwd", node.getPwdVar());
		// After OK the node is a fork and the grid setting is off, even though it was on before.
		assertTrue(node.isFork());
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		// The script editor is matched by its title. The text uses \n, and the saved file is
		// checked for the system line separator.
		whenShown(CalculatorNodeManager.getString("calculator.label.expeditor.title"), dialog -> {
			find(dialog, JTextArea.class, null).setText("Y = X;\nZ = 2;");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(CalculatorNodeManager.getString("calculator.label.edit.expression")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + CalculatorNode.CALCULATOR_SCRIPTNAME), script);
		// The saved file joins the lines with the system line separator, and the node's
		// termination and last-modified time match the file.
		assertEquals("Y = X;" + System.lineSeparator() + "Z = 2;", Files.readString(script.toPath()));
		assertEquals(LineSeparator.getLineSeparator(System.lineSeparator()), node.getTermination());
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
