/*
 * Opens the AVL node editor on a node built by AVLIntegrationTest.read and drives it through
 * EditorDialogs. whenShown registers a handler for the dialog with a given title, and the handler
 * clicks buttons once that dialog appears. The blocking call that opens the dialog (showDialog or
 * perform) comes after the handler is registered. The first test renames the node through the
 * settings table. The second writes a custom driver and then removes it with Default.
 */
package it.velrotix.integration.avl.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.avl.remote.AVLIntegrationTest;
import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The AVL editor as the host opens it, under Xvfb: OK saving its settings, Edit Driver keeping a custom driver until Default. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AVLGNodeEditorTest
{
	/**
	 * A fresh project root for each test, passed to AVLIntegrationTest.read.
	 */
	@TempDir
	Path dir;

	@Test
	void okSavesTheSettings() throws Exception
	{
		AVLNode node = AVLIntegrationTest.read(dir, "", new String[][] { { "a", "1" } }, "s");
		EditedNode<AVLNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Registered before showDialog, which returns only once the dialog has closed; here the
		// handler's OK click closes it.
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Looks for the row whose label column holds the name label and sets its value column.
			// If no row matches, nothing is set and the name assertion below fails.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (AVLNodeManager.getString("avl.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Shaft", row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// showDialog returns true because the dialog was closed with OK.
		assertTrue(edited.showDialog());
		assertEquals("Shaft", node.getName());
		// Renaming the node leaves its model URI as read.
		assertEquals(dir.resolve("prj/excite/m.ex").toUri(), node.getModelFile());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefault() throws Exception
	{
		AVLNode node = AVLIntegrationTest.read(dir, "", new String[0][]);
		EditedNode<AVLNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Gets the custom driver path before any editing, so the later checks look at the same
		// file.
		File custom = node.getCustomDriverFile();
		// The driver editor's title is the label followed by the node name, and it is used to
		// match the dialog.
		String title = AVLNodeManager.getString("avl.label.driver.editor") + node.getName();
		String action = AVLNodeManager.getString("avl.label.driver.edit");
		// The text editDriver returns must contain the aws command line with $AVL_COMMAND and
		// $AVL_PARAMETERS. The custom text given to it is then saved to the custom driver file.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("aws $AVL_COMMAND $AVL_PARAMETERS"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// The next time the driver editor opens, Default is clicked, and that click deletes the
		// custom driver file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());
	}
}
