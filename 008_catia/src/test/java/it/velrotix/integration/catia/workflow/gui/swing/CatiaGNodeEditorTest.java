/*
 * Each test opens the node's editor through EditedNode on a document holding one parameter. Before
 * the call that shows the dialog, it registers with whenShown a handler that acts on it. The
 * handler finds controls by type and label, changes them and presses OK or Yes. The test then
 * checks what the node or its files kept.
 */
package it.velrotix.integration.catia.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CATIA editor as the host opens it, under Xvfb: OK saving its settings,
 * Edit Driver writing the node's own driver, Open Document in CATIA showing the document through the stand-in CNEXT.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CatiaGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the document with the single parameter L, then builds the edited node through a
	 * factory that sets the document's URI on the new node.
	 */
	private EditedNode<CatiaNode> edited(String document) throws Exception
	{
		Files.writeString(dir.resolve(document), "Length L = 5\n");
		return new EditedNode<>(CatiaNodeManager.class.getResource("/it/velrotix/integration/catia/nodemanagers.list"),
			dir.toFile(), geometry -> {
				CatiaNode node = new CatiaNode(geometry, 0, 10, 10);
				node.setDocument(dir.resolve(document).toUri());
				return node;
			});
	}

	@Test
	void okSavesTheSettings() throws Exception
	{
		EditedNode<CatiaNode> edited = edited("frame.CATProduct");
		edited.node.setExportSTP(true);
		// The handler renames the node in the settings table's row labelled with the name label,
		// then presses OK, so showDialog returns true.
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (CatiaNodeManager.getString("catia.label.name").equals(settings.getValueAt(row, 0)))
					settings.setValueAt("Frame", row, 1);
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Frame", edited.node.getName());
		// The document and the STP export flag set before opening must come through the OK
		// unchanged.
		assertEquals(dir.resolve("frame.CATProduct").toFile(), new File(edited.node.getDocumentFile()));
		assertTrue(edited.node.isExportSTP());
	}

	@Test
	void editDriverWritesTheNodesOwnDriver() throws Exception
	{
		EditedNode<CatiaNode> edited = edited("bracket.CATPart");
		// The driver editor's title is its label followed by the node's name, and the default
		// driver text passes the script to CATIA through -macro.
		whenShown(CatiaNodeManager.getString("catia.label.driver.editor.title") + edited.node.getName(), dialog -> {
			JTextComponent text = find(dialog, JTextComponent.class, null);
			assertTrue(text.getText().contains("-macro \"$SCRIPT_NAME\""));
			text.setText(text.getText() + "# mine\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(CatiaNodeManager.getString("catia.label.edit.driver")));
		// The edited text is saved to the node's own driver file, ending with the added line.
		assertTrue(Files.readString(edited.node.getDriverFile().toPath()).endsWith("# mine\n"));
	}

	@Test
	void openDocumentShowsItInCatia() throws Exception
	{
		EditedNode<CatiaNode> edited = edited("bracket.CATPart");
		// The confirmation dialog is matched by its option pane rather than by title, and answered
		// Yes.
		whenShown(dialog -> dialog.isVisible() && find(dialog, JOptionPane.class, null) != null,
			dialog -> find(dialog, JButton.class, "Yes").doClick());
		// CNEXT DOCUMENT shows the document in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals("Length L = 5\n", shownInVisual(() -> edited.perform(edited.action(CatiaNodeManager.getString("catia.label.edit.document")))));
	}
}
