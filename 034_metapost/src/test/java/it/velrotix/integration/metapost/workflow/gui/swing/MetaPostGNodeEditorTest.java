/*
 * Opens the META Post node's editor on a node built by the integration test's read helper and
 * drives it through EditedNode and EditorDialogs. One test sets the timeout row in the settings
 * table and confirms with OK. The other writes a custom driver through Edit Driver, restores the
 * default, and captures what Edit Response shows. Each dialog handler is registered with whenShown
 * before the call that opens the dialog.
 */
package it.velrotix.integration.metapost.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.metapost.remote.MetaPostIntegrationTest;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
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

/** The META Post editor as the host opens it, under Xvfb: OK saving its settings, Edit Driver and Edit Response. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MetaPostGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Labels come from the manager's bundle, so the test matches rows, titles and actions by the
	 * same text the editor shows.
	 */
	private static String label(String key)
	{
		return MetaPostNodeManager.getString(key);
	}

	/**
	 * The executable preference is set before the node is read; the EditedNode then wraps the node
	 * together with the geometry it was read into.
	 */
	private EditedNode<MetaPostNode> edited() throws Exception
	{
		MetaPostIntegrationTest.setMetaExe();
		MetaPostNode node = MetaPostIntegrationTest.read(dir, MetaPostIntegrationTest.SESSION);
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	@Test
	void okSavesTheSettings() throws Exception
	{
		EditedNode<MetaPostNode> edited = edited();
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// The timeout row is found by its label in column 0, and its value in column 1 is set
			// as the string "30". The later int assertion shows that the value is converted.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (label("metapost.label.timeout").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("30", row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(30, edited.node.getTimeout());
		// OK leaves the session setting pointing at the run.ses that read wrote.
		assertEquals(dir.resolve("run.ses").toFile(), new File(edited.node.getSessionFile()));
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefaultAndEditResponseShowsTheResults() throws Exception
	{
		EditedNode<MetaPostNode> edited = edited();
		File custom = edited.node.getCustomDriverFile();
		custom.getParentFile().mkdirs();
		// The driver editor's title is the label followed directly by the node's name.
		String title = label("metapost.label.driver.editor.title") + edited.node.getName();
		String action = label("metapost.label.edit.driver");
		// The string editDriver returns must name METAPOST_RESULTS_FILE, while the saved file must
		// hold exactly the custom script.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("METAPOST_RESULTS_FILE"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// Pressing Default in the same editor removes the custom file instead of rewriting it.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());

		// the stand-in meta_post shows the response file in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals(MetaPostIntegrationTest.TABLE, shownInVisual(() -> edited.perform(edited.action(label("metapost.label.edit.response")))));
	}
}
