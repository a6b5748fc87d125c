/*
 * Drives the node's Swing editor dialog from inside JUnit through dialog callbacks. Each test
 * first writes a model and reads a node with the other test class's helpers, then wraps it in
 * EditedNode. One test changes the name, turns on TIFF export, accepts its details dialog and
 * checks what was saved. The other triggers the open-model action and waits for the file that the
 * launched program writes.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.proengineer.remote.ProEngineerIntegrationTest;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Creo editor as the host opens it, under Xvfb (Windows reported, see the pom): its settings and an export's details saved, Open Model in Creo. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProEngineerGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Each test gets its own copy of the model in its temporary directory, so tests don't share
	 * files.
	 */
	private EditedNode<ProEngineerNode> edit() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), ProEngineerIntegrationTest.PART);
		ProEngineerNode node = ProEngineerIntegrationTest.read(dir, "m.prt", "", new String[0][]);
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	/**
	 * Matches the localised label of the key against column 0; a missing row fails with the key as
	 * the message.
	 */
	private static int row(CategoryTable settings, String key)
	{
		for (int row = 0; row < settings.getRowCount(); row++)
			if (ProEngineerNodeManager.getString(key).equals(settings.getValueAt(row, 0)))
				return row;
		throw new AssertionError(key);
	}

	@Test
	void okSavesTheSettingsAndTheDetailsOfAnExportTurnedOn() throws Exception
	{
		EditedNode<ProEngineerNode> edited = edit();
		// The callback is registered first and fires only once showDialog, further down, puts the
		// editor on screen.
		whenShown(edited.editor.getTitle(), editor -> {
			CategoryTable settings = find(editor, CategoryTable.class, null);
			settings.setValueAt("Bracket", row(settings, "proe.label.name"), 1);
			// Registered before the checkbox click, because turning the TIFF export on opens this
			// details dialog; OK keeps its default values.
			whenShown(ProEngineerNodeManager.getString("proe.imageexport.label.title"),
				details -> find(details, JButton.class, SwingUtils.OK_LABEL).doClick());
			// Column 1 must be put into edit mode first, so that its editor component is the
			// checkbox to click.
			settings.editCellAt(row(settings, "proe.label.exporttiff"), 1);
			((JCheckBox) settings.getEditorComponent()).doClick();
			find(editor, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Bracket", edited.node.getName());
		// 8.5 is the default height that the accepted details dialog stored on the TIFF export
		// element.
		assertEquals(8.5, edited.node.getExportTIFF().getDoubleAttribute("height", 0));
		// An export that was never turned on stays null.
		assertEquals(null, edited.node.getExportJPEG());
	}

	@Test
	void openModelInCreoShowsTheModel() throws Exception
	{
		EditedNode<ProEngineerNode> edited = edit();
		// The action is looked up by its localised label, the same text the menu shows.
		edited.perform(edited.action(ProEngineerNodeManager.getString("proe.label.editmodel")));
		Path opened = dir.resolve("m.prt.opened");
		// Polls for up to 100 × 100 ms = 10 s for the file that the launched program writes next
		// to the model, which must match PART.
		for (int i = 0; i < 100 && !Files.exists(opened); i++)
			Thread.sleep(100);
		assertEquals(ProEngineerIntegrationTest.PART, Files.readString(opened));
	}
}
