/*
 * Opens the Scilab editor on a new node with debug on, a project variable set and a blank user
 * variable, then clicks OK. It checks that the values survive, that the blank name is stored as
 * null, that the id variable reads DESIGN_ID, and that the edit-script action is disabled on a
 * node with no script.
 */
package it.velrotix.integration.scilab.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Scilab editor as the host opens it, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScilabGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheNodeWithBlankVariableNamesAsNone()
	{
		EditedNode<ScilabNode> edited = new EditedNode<>(
			ScilabNodeManager.class.getResource("/it/velrotix/integration/scilab/nodemanagers.list"), dir.toFile(),
			geometry -> new ScilabNode(geometry, 0, 0, 0));
		ScilabNode node = edited.node;
		node.setDebugMode(true);
		node.setPrjVar("prj");
		node.setUserVar(" ");
		// The first predicate waits until an OK button exists; the second clicks it. Both are
		// registered before showDialog, which blocks until the dialog closes.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertTrue(node.isDebugMode());
		assertEquals("prj", node.getPrjVar());
		// A name made only of blanks is saved as null.
		assertNull(node.getUserVar());
		// The id variable is never set in this test, so DESIGN_ID is the value the node has after
		// the editor saves it.
		assertEquals("DESIGN_ID", node.getIdVar());
		assertFalse(edited.action(ScilabNodeManager.getString("scilab.label.edit.script")).isEnabled());
	}
}
