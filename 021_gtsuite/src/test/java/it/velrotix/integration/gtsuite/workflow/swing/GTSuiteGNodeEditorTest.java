/*
 * Drives the GT-SUITE node's configuration editor through Swing. Each test reads a node from a
 * workflow in the temporary directory and wraps it in an EditedNode. It registers a whenShown
 * callback that acts on the window of a given title once that window appears, and only then opens
 * the dialog, so the callback runs against it. Results are checked on the node afterwards; the
 * model test instead checks a file written by the script that VISUAL names. The 60 second timeout
 * runs each test on a separate thread, so a dialog that never closes fails the test rather than
 * hanging it.
 */
package it.velrotix.integration.gtsuite.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.gtsuite.job.GTSuiteJobTest;
import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The GT-SUITE editor as the host opens it, under Xvfb: OK saving its settings, Edit Driver keeping a custom driver until Default, Edit Model on the stand-in gtise. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GTSuiteGNodeEditorTest
{
	/**
	 * JUnit gives each test a fresh directory, and the node's files resolve below it, including
	 * the model engine.gtm that the assertions expect.
	 */
	@TempDir
	Path dir;

	private EditedNode<GTSuiteNode> edited() throws Exception
	{
		// Every test starts from the node the job test's helper reads with an empty second
		// argument, so no test sees another's edits.
		GTSuiteNode node = GTSuiteJobTest.read(dir, "");
		// The cast requires the node's geometry to be a DefaultWorkflowGeometry; any other
		// geometry throws ClassCastException here.
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	@Test
	void okSavesTheSettingsAndTheVersionReadFromTheModel() throws Exception
	{
		EditedNode<GTSuiteNode> edited = edited();
		// The callback is registered before showDialog at 62 opens the dialog; the OK click inside
		// it is what closes the dialog.
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Rows are matched by their label in column 0, read from the same bundle the editor
			// uses, and the value is set in column 1; if a label matches no row, that setting
			// stays as it was and the assertion at 63 fails.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (GTSuiteNodeManager.getString("gtsuite.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Engine", row, 1);
				}
				if (GTSuiteNodeManager.getString("gtsuite.label.category.license.maxcycles").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt(20, row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The version 7.5 is never set by the test; it has to come from the model the node read.
		assertEquals("Engine 20 7.5", edited.node.getName() + " " + edited.node.getMaxCycles() + " " + edited.node.getVersion());
		assertEquals(dir.resolve("engine.gtm").toUri(), edited.node.getModelFile());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefault() throws Exception
	{
		EditedNode<GTSuiteNode> edited = edited();
		// The path is taken before editing, so the test can check afterwards that Default deleted
		// this file.
		File custom = edited.node.getCustomDriverFile();
		String title = GTSuiteNodeManager.getString("gtsuite.label.driver.editor.title") + edited.node.getName();
		String action = GTSuiteNodeManager.getString("gtsuite.label.edit.driver");
		// The text editDriver returns must contain RUN_GTSUITE, while the file saved at the custom
		// path must hold the new script, as checked at 75.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("RUN_GTSUITE"));
		assertTrue(Files.readString(custom.toPath()).contains("echo custom"));
		// The callback is registered before the action at 77 reopens the driver editor; clicking
		// Default there must remove the custom file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());
	}

	@Test
	void editModelOpensTheModelInGtise() throws Exception
	{
		EditedNode<GTSuiteNode> edited = edited();
		// VISUAL must be set in the environment, because new File(null) throws
		// NullPointerException.
		File visual = new File(System.getenv("VISUAL"));
		File shown = dir.resolve("shown.txt").toFile();
		// The file VISUAL names is overwritten with a shell script that writes its first argument
		// to shown.txt, recording which path the editor was launched with.
		Files.writeString(visual.toPath(), "#!/bin/sh\necho \"$1\" > " + shown + "\n");
		visual.setExecutable(true);
		// Edit Model runs while the dialog is open, and Cancel then closes it, so the result of
		// showDialog at 93 is not asserted.
		whenShown(edited.editor.getTitle(), dialog -> {
			edited.perform(edited.action(GTSuiteNodeManager.getString("gtsuite.label.edit.model")));
			find(dialog, JButton.class, SwingUtils.CANCEL_LABEL).doClick();
		});
		edited.showDialog();
		// Polls up to 100 times at 100 ms, about 10 seconds, because the script may write
		// shown.txt after the dialog has closed; if the file never appears, readString at 98
		// throws NoSuchFileException.
		for (int i = 0; i < 100 && !shown.exists(); i++)
		{
			TimeUnit.MILLISECONDS.sleep(100);
		}
		// echo ends its output with a newline, hence the trailing "\n".
		assertEquals(dir.resolve("engine.gtm") + "\n", Files.readString(shown.toPath()));
	}
}
