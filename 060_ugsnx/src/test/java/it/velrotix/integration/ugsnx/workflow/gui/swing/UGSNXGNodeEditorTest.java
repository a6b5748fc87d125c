/*
 * Drives the NX node's configuration editor the way the host opens it. Each test first calls
 * edit(), which writes a part file into a fresh temporary folder, reads an NX node from it through
 * UGSNXIntegrationTest.read and wraps that node with its geometry in an EditedNode. One test
 * registers a callback for the dialog, edits the name row and clicks OK. The other runs the
 * editor's test action with a handler on the workflow logger and looks for the success message in
 * the logged messages.
 */
package it.velrotix.integration.ugsnx.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.ugsnx.remote.UGSNXIntegrationTest;
import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The NX editor as the host opens it, under Xvfb (Windows reported, see the pom): OK saving its settings, the test. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UGSNXGNodeEditorTest
{
	/**
	 * JUnit gives each test its own folder, so the m.prt written by edit() never leaks between the
	 * two tests.
	 */
	@TempDir
	Path dir;

	private EditedNode<UGSNXNode> edit() throws Exception
	{
		// The part is written before read is called so the node can refer to it;
		// okSavesTheSettings later expects the node's part file to be this file's URI.
		Files.writeString(dir.resolve("m.prt"), UGSNXIntegrationTest.PART);
		UGSNXNode node = UGSNXIntegrationTest.read(dir, "m.prt", "", new String[0][]);
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	@Test
	void okSavesTheSettings() throws Exception
	{
		EditedNode<UGSNXNode> edited = edit();
		// The callback is registered before showDialog is called, so it acts on the dialog that
		// call opens, matched by the editor's title.
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Every row is checked, and column 0 is compared with the localized name label, so the
			// test does not depend on the row order.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (UGSNXNodeManager.getString("ugsnx.label.name").equals(settings.getValueAt(row, 0)))
					settings.setValueAt("Bracket", row, 1);
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Bracket", edited.node.getName());
		assertEquals(dir.resolve("m.prt").toUri(), edited.node.getPartFile());
	}

	@Test
	void theTestReportsSuccessOnWindows() throws Exception
	{
		EditedNode<UGSNXNode> edited = edit();
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// The handler is attached before the action runs and removed in finally, so the logger
		// does not keep collecting messages after this test, even when the action throws.
		Logger.getLogger("it.velrotix.procint.workflow").addHandler(handler);
		try
		{
			// Registered before perform so the window with the shell title is closed once its work
			// is done instead of staying open.
			closeWhenDone(UGSNXNodeManager.getString("ugsnx.label.test.shell"));
			edited.perform(edited.action(UGSNXNodeManager.getString("ugsnx.label.test.config")));
		}
		finally
		{
			Logger.getLogger("it.velrotix.procint.workflow").removeHandler(handler);
		}
		// Passing the collected messages as the failure text shows what was logged when the
		// success line is missing.
		assertTrue(messages.contains(UGSNXNodeManager.getString("ugsnx.label.test.successful")), messages.toString());
	}
}
