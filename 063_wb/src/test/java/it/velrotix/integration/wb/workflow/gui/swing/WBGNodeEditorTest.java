/*
 * Drives the Workbench node editor end to end. A node read into a temporary directory is edited
 * through its settings table, and OK must close the dialog with the new name and the project file
 * set. The Edit Project action must then run the runwb2 script copied under target/ansys, and its
 * effect is checked through a marker file written beside the project.
 */
package it.velrotix.integration.wb.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.wb.remote.WBIntegrationTest;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Workbench editor as the host opens it, under Xvfb: OK saving its settings, Edit Project starting Workbench on the project. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WBGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheSettingsAndEditProjectOpensTheProjectWithTheInstalledWorkbench() throws Exception
	{
		WBNode node = WBIntegrationTest.read(dir, "", new String[][] { { "A", "1" } }, "S");
		EditedNode<WBNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Registered before showDialog, so the handler is waiting when the dialog with the
		// editor's title appears. It renames the node through every row whose first column holds
		// the localized name label, then presses OK.
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (WBNodeManager.getString("wb.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Beam", row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Beam", node.getName());
		// The project file must resolve inside the temporary directory the node was read into.
		assertEquals(dir.resolve("project.wbpj").toUri(), node.getProjectFile());

		// the installation the preferences name ($ANSYS121_DIR/.., see the pom) holds the stand-in runwb2, which
		// opens the project in the program VISUAL names: here a copy beside it
		File runwb2 = new File("target/ansys/Framework/bin/Linux64/runwb2");
		runwb2.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a later run overwrite the copy an earlier build left.
		// setExecutable is needed because Files.copy without COPY_ATTRIBUTES does not promise to
		// keep the source's permissions.
		Files.copy(Path.of("../stubs/bin/runwb2"), runwb2.toPath(), StandardCopyOption.REPLACE_EXISTING);
		runwb2.setExecutable(true);
		edited.perform(edited.action(WBNodeManager.getString("wb.label.project.edit")));
		Path opened = dir.resolve("project.wbpj.opened");
		// Polls at most 100 times, 100 ms apart, so for about 10 seconds, because the marker file
		// may appear only after the action returns. If it never appears, the read below fails.
		for (int i = 0; i < 100 && !Files.exists(opened); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(WBIntegrationTest.PROJECT, Files.readString(opened));
	}
}
