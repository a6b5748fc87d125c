/*
 * Exercises the ANSA node's menu actions through EditedNode: before each test, the node gets a
 * part and a two-variable design file. Building the workflow runs introspection, answered by a
 * callback that waits for its result, and then checks the nodes and ports that were created. The
 * driver editor is answered with a callback that saves a custom script, then with one that presses
 * Default to remove it, before the part is opened.
 */
package it.velrotix.integration.ansa.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.TransVarNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The ANSA editor's actions as the host runs them from the node's menu, under Xvfb, with the stand-in ansa.sh on PATH. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ANSAGNodeEditorTest
{
	/**
	 * Per-test folder for the part, the design variables and the node's files.
	 */
	@TempDir
	Path dir;

	/**
	 * Recreated before each test, so actions in one test never act on another test's node.
	 */
	private EditedNode<ANSANode> edited;

	@BeforeEach
	void openEditor() throws Exception
	{
		edited = new EditedNode<>(ANSANodeManager.class.getResource("/it/velrotix/integration/ansa/nodemanagers.list"),
			dir.toFile(), geometry -> new ANSANode(geometry, 0, 0, 0));
		edited.node.setPartFile(Files.writeString(dir.resolve("bracket.ansa"), "bracket part\n").toUri());
		// t is a REAL with bounds 1.0 to 3.0 and m a STRING list of steel and alu.
		edited.node.setDesignVarsFile(Files.writeString(dir.resolve("bracket.dv"),
			"# id,name,type,rangeType,value,range\n1,t,REAL,BOUNDS,2.0,1.0,3.0\n2,m,STRING,LIST,steel,steel,alu\n").toUri());
	}

	@Test
	void buildWorkflowAddsAnInputForEachVariableAndATransferForAList() throws Exception
	{
		// the design variables are read in the introspection's window, which stays open with its log until OK
		File result = new File(edited.node.getUsrDataDir(), Introspector.INTRO_FILE_NAME);
		// The predicate waits until the result file exists and OK is enabled, so OK is pressed
		// only once introspection is done.
		whenShown(dialog -> IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.perform").equals(dialog.getTitle())
			&& result.isFile() && find(dialog, JButton.class, SwingUtils.OK_LABEL).isEnabled(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		edited.perform(edited.action(ANSANodeManager.getString("ansa.label.build.workflow")));
		InputNode t = (InputNode) edited.node.getWorkflowGeometry().getNodeFromName("t");
		assertEquals(1.0, t.getLowerBound());
		assertEquals(3.0, t.getUpperBound());
		// The list variable m becomes a transfer node whose expression starts with "vect(", while
		// t becomes an InputNode with the file's bounds.
		assertTrue(((TransVarNode) edited.node.getWorkflowGeometry().getNodeFromName("m")).getExpression().startsWith("vect("));
		// One port per design variable on connector 1, two here.
		assertEquals(2, edited.node.getPorts(1).size());
		assertTrue(edited.node.getPorts(1).iterator().next() instanceof ANSAPort);
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefaultAndEditPartShowsThePart() throws Exception
	{
		// Taken before editing so its creation and later deletion can be checked.
		File custom = edited.node.getCustomDriverFile();
		String title = ANSANodeManager.getString("ansa.label.driver.editor.title") + edited.node.getName();
		whenShown(title, dialog -> {
			JTextComponent text = find(dialog, JTextComponent.class, null);
			// The initial text must mention ANSA_EXE_PATH; the text is included in the failure
			// message.
			assertTrue(text.getText().contains("ANSA_EXE_PATH"), text.getText());
			text.setText("#!/bin/sh\necho custom\n");
			// OK is queued so that it runs after the callback has finished setting the text.
			SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		});
		edited.perform(edited.action(ANSANodeManager.getString("ansa.label.edit.driver")));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// Default is queued as well; pressing it must delete the custom file.
		whenShown(title, dialog -> SwingUtilities.invokeLater(() -> find(dialog, JButton.class, "Default").doClick()));
		edited.perform(edited.action(ANSANodeManager.getString("ansa.label.edit.driver")));
		assertFalse(custom.exists());

		// ansa.sh -i PART shows the part in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals("bracket part\n", shownInVisual(() -> edited.perform(edited.action(ANSANodeManager.getString("ansa.label.edit.part")))));
	}
}
