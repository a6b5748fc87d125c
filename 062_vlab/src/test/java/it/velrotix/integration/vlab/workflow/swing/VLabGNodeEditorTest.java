/*
 * Opens the Virtual.Lab node editor on nodes from VLabJobTest.read and drives its dialogs from
 * handlers registered with whenShown before showDialog, then checks the node after OK. Each
 * handler must close its dialog; the separate-thread timeout ends a test whose dialog stays open.
 */
package it.velrotix.integration.vlab.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.vlab.VLabUtils;
import it.velrotix.integration.vlab.job.VLabJobTest;
import it.velrotix.integration.vlab.props.VLabDataInputConnectorEditor;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Virtual.Lab editor as the host opens it, under Xvfb: OK saving its settings, Edit Driver keeping a custom driver until Default; an input cell's parameter chooser; Open Analysis's driver. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class VLabGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Shares VLabJobTest's preference setup and restore, so SAVED there holds the values from
	 * before this class.
	 */
	@BeforeAll
	static void preferences()
	{
		VLabJobTest.preferences();
	}

	@AfterAll
	static void restore()
	{
		VLabJobTest.restore();
	}

	@Test
	void okSavesTheSettings() throws Exception
	{
		VLabNode node = VLabJobTest.read(dir, new String[] { "Area", "java.lang.Double" });
		EditedNode<VLabNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				// Rows are matched by the localized label in column 0, and the new name goes in
				// column 1 of that row.
				if (VLabNodeManager.getString("vlab.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Beam", row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Beam", node.getName());
		// OK must change only the name: the analysis file stays the one read wrote.
		assertEquals(dir.resolve("beam.CATAnalysis").toFile(), node.getAnalysisFile());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefault() throws Exception
	{
		VLabNode node = VLabJobTest.read(dir);
		EditedNode<VLabNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		File custom = new File(node.getUsrDataDir(), "vlabdriver.bat");
		String title = VLabNodeManager.getString("vlab.label.driver.editor.title") + node.getName();
		String action = VLabNodeManager.getString("vlab.label.edit.driver");
		// The text editDriver returns must contain %SCRIPT_FILE_NAME%, while the file saved from
		// the edit holds the custom lines.
		assertTrue(editDriver(edited, action, title, "@echo off\r\necho custom\r\n").contains("%SCRIPT_FILE_NAME%"));
		assertTrue(Files.readString(custom.toPath()).contains("echo custom"));
		// Reopening the driver editor and pressing Default must delete the custom file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());
	}

	@Test
	void theChooserOfAnInputCellListsTheAnalysisParametersAndOkSavesTheOnePicked() throws Exception
	{
		VLabNode node = VLabJobTest.read(dir);
		EditedNode<VLabNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		StringBuilder shown = new StringBuilder();
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable inputs = find(find(dialog, VLabDataInputConnectorEditor.class, null), CategoryTable.class, null);
			inputs.editCellAt(1, 1);
			// Editing the cell opens a parameter chooser whose title ends with the analysis file
			// name; this nested handler is registered before the button below opens it.
			whenShown(d -> d.getTitle() != null && d.getTitle().endsWith("beam.CATAnalysis"), chooser -> {
				JTree tree = find(chooser, JTree.class, null);
				// Row 0 is skipped; each later row's tree node carries an XMLElement whose name
				// attribute is a parameter of the analysis.
				for (int row = 1; row < tree.getRowCount(); row++)
				{
					String name = ((XMLElement) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject())
						.getStringAttribute("name");
					shown.append(name).append(';');
					if (name.equals("Area"))
					{
						Rectangle bounds = tree.getRowBounds(row);
						// A press with click count 2 inside the row's bounds, offset 2 pixels,
						// picks Area as a double-click would.
						tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 2, bounds.y + 2, 2, false));
					}
				}
				find(chooser, JButton.class, SwingUtils.OK_LABEL).doClick();
				// The editor's OK is queued with invokeLater so it runs after the chooser's OK has
				// been handled.
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			// The cell editor's button, found with a predicate that accepts any JButton, opens the
			// chooser.
			findWhere((Container) inputs.getEditorComponent(), JButton.class, b -> true).doClick();
		});
		assertTrue(edited.showDialog());
		// Only A, B and Area are listed, in that order; the plot entry M\C\P is not offered for an
		// input.
		assertEquals("A;B;Area;", shown.toString());
		// The port at (1, 2), which read named A, now carries the picked name.
		assertEquals("Area", ((NamePort) node.getPort(1, 2)).getName());
	}

	/**
	 * Open Analysis starts the driver with no script, as the editor does (only Windows runs the .bat so: here through
	 * the stand-in cmd); the driver opens the analysis in Virtual.Lab, whose stand-in shows it.
	 */
	@Test
	void theDriverWithoutAScriptOpensTheAnalysis() throws Exception
	{
		File analysis = Files.writeString(dir.resolve("beam.CATAnalysis"), VLabJobTest.ANALYSIS).toFile();
		File driver = dir.resolve("vlabdriver.bat").toFile();
		IOUtils.asciiFileFromInputStream(VLabNode.class.getClassLoader().getResourceAsStream(VLabNode.DRIVER_FILE_LABEL), driver);
		// setProcess fills in the command after cmd /c with the driver and the analysis; passing
		// null for the script is what makes the driver only open the analysis.
		ProcessBuilder pb = new ProcessBuilder("cmd", "/c").directory(dir.toFile());
		VLabUtils.setProcess(pb, analysis, null, driver);
		assertEquals(VLabJobTest.ANALYSIS, shownInVisual(() -> assertDoesNotThrow(() -> pb.start())));
	}
}
