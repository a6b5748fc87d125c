/*
 * Opens the input and output attachment editors through EditedNode and drives them from callbacks
 * registered before showDialog. The input editor imports a picked file into the node's stored
 * attachment, removes a stored one, and keeps a name typed into a cell that was never committed.
 * The output editor saves a typed file name and a new node name. In every test, the dialog is
 * closed with OK and showDialog must return true.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.integration.attachmentnodes.workflow.OutputAttachmentNode;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The attachment editors as the host opens them, under Xvfb: a file imported or removed, a name typed, then OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AttachmentEditorsTest {

	/**
	 * The module's descriptor; each EditedNode reads its managers from it.
	 */
	private static final URL DESCRIPTOR = AttachmentNodesUtils.class.getResource("/it/velrotix/integration/attachmentnodes/nodemanagers.list");

	/**
	 * Per-test folder for the picked file and the node's stored attachment.
	 */
	@TempDir
	Path dir;

	/**
	 * Matches any AbstractButton, so a button or a menu item works, as long as its text equals the
	 * localized label.
	 */
	private static void click(JDialog dialog, String key) {
		find(dialog, AbstractButton.class, AttachmentNodesUtils.getString(key)).doClick();
	}

	/**
	 * Sets column 1 of every row whose label matches; a key with no row changes nothing, and only
	 * the assertions would show it.
	 */
	private static void setProperty(JDialog dialog, String labelKey, String value) {
		JTable table = find(dialog, CategoryTable.class, null);
		for (int row = 0; row < table.getRowCount(); row++) {
			if (AttachmentNodesUtils.getString(labelKey).equals(table.getValueAt(row, 0))) {
				table.setValueAt(value, row, 1);
			}
		}
	}

	@Test
	void importStoresThePickedFileAndOkSavesItsName() throws Exception {
		EditedNode<InputAttachmentNode> edited = new EditedNode<InputAttachmentNode>(DESCRIPTOR, dir.toFile(),
				geometry -> new InputAttachmentNode(geometry, 0, 0, 0));
		File picked = Files.writeString(dir.resolve("beam.dat"), "load = 120.5\n").toFile();

		whenShown(AttachmentNodesUtils.getString("input.attachment.node.editor.title"), dialog -> {
			// the nodes it feeds are listed below the properties
			assertNotNull(findWhere(dialog, JTable.class, table -> !(table instanceof CategoryTable)));
			// Registered before the add click, because that click opens the file chooser.
			whenShown(JFileChooser.class, chooser -> chooseFile(chooser, picked));
			click(dialog, "input.attachment.node.editor.add.file.label");
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());

		// Only the picked file's name is kept on the node, and its contents are copied to the
		// stored attachment file.
		assertEquals("beam.dat", edited.node.getAttachmentFileName());
		assertEquals("load = 120.5\n", Files.readString(edited.node.getDefAttachmentFile().toPath()));
	}

	@Test
	void removeDeletesTheStoredFileAndOkClearsTheName() throws Exception {
		EditedNode<InputAttachmentNode> edited = new EditedNode<InputAttachmentNode>(DESCRIPTOR, dir.toFile(),
				geometry -> new InputAttachmentNode(geometry, 0, 0, 0));
		// The name is set so that getDefAttachmentFile points to a file; the test then creates it
		// and its folder.
		edited.node.setAttachmentFileName("beam.dat");
		// The stored file sits in its own folder, which has to exist before it is written.
		Files.createDirectories(edited.node.getDefAttachmentFile().getParentFile().toPath());
		Files.writeString(edited.node.getDefAttachmentFile().toPath(), "1\n");

		whenShown(AttachmentNodesUtils.getString("input.attachment.node.editor.title"), dialog -> {
			// Remove must delete the stored file and clear the name to "", not to null.
			click(dialog, "attachment.remove.file.label");
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());

		assertFalse(edited.node.getDefAttachmentFile().exists());
		assertEquals("", edited.node.getAttachmentFileName());
	}

	@Test
	void okSavesTheAttachmentNameTypedWithoutEnter() throws Exception
	{
		EditedNode<InputAttachmentNode> edited = new EditedNode<InputAttachmentNode>(DESCRIPTOR, dir.toFile(),
				geometry -> new InputAttachmentNode(geometry, 0, 0, 0));
		edited.node.setAttachmentFileName("beam.dat");

		whenShown(AttachmentNodesUtils.getString("input.attachment.node.editor.title"), dialog -> {
			JTable table = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < table.getRowCount(); row++) {
				if (AttachmentNodesUtils.getString("attachment.node.file.name.label").equals(table.getValueAt(row, 0))) {
					// Starts editing the name cell, which gives the table an editor component to
					// type into.
					table.editCellAt(row, 1);
				}
			}
			// The text is typed without being committed; OK must still save it, so the dialog has
			// to end the pending edit.
			find((Container) table.getEditorComponent(), JTextField.class, null).setText("deck.dat");
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());

		assertEquals("deck.dat", edited.node.getAttachmentFileName());
	}

	@Test
	void theOutputEditorSavesTheTypedFileName() throws Exception {
		EditedNode<OutputAttachmentNode> edited = new EditedNode<OutputAttachmentNode>(DESCRIPTOR, dir.toFile(),
				geometry -> new OutputAttachmentNode(geometry, 0, 0, 0));

		whenShown(AttachmentNodesUtils.getString("output.attachment.node.editor.title"), dialog -> {
			// The file name and the node name are set through their table rows, the same way a
			// user would edit them.
			setProperty(dialog, "attachment.node.file.name.label", "result.dat");
			setProperty(dialog, "output.attachment.node.label.name", "Result");
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());

		assertEquals("result.dat", edited.node.getAttachmentFileName());
		// The name row renames the node itself.
		assertEquals("Result", edited.node.getName());
	}
}
