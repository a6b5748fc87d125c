package it.velrotix.integration.attachmentnodes.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowUtils;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.SummaryPanel;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The summary table of the input attachment nodes, as the input node's manager gives it to the host's workflow editor. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InputAttachmentSummaryPanelTest {

	@TempDir
	Path dir;

	@Test
	void namesAndAttachmentsAreSetFromTheTable() throws Exception {
		DefaultWorkflowGeometry geometry = HostRuns.read(
				AttachmentNodesUtils.class.getResource("/it/velrotix/integration/attachmentnodes/nodemanagers.list"),
				"<GEOMETRY><NODE type='" + InputAttachmentNode.class.getName() + "' id='1' name='Deck' attachment='deck.dat'/>"
						+ "<NODE type='" + InputAttachmentNode.class.getName() + "' id='2' name='Mesh'/></GEOMETRY>",
				dir.toFile());
		InputAttachmentNode deck = (InputAttachmentNode) geometry.getNodeFromName("Deck");
		InputAttachmentNode mesh = (InputAttachmentNode) geometry.getNodeFromName("Mesh");
		SummaryPanel panel = deck.getNodeManager().getSummaryPanel(new WorkflowEditor(new WorkflowModel(geometry), null));
		JTable table = panel.getTable();
		assertEquals(2, table.getRowCount());

		// a node without an attachment name takes the one typed
		table.setValueAt("grid.dat", 1, 1);
		assertEquals("grid.dat", mesh.getAttachmentFileName());
		// or the name of the file picked with the cell's button
		File picked = Files.writeString(dir.resolve("beam.dat"), "1\n").toFile();
		SwingUtilities.invokeAndWait(() -> {
			whenShown(JFileChooser.class, chooser -> chooseFile(chooser, picked));
			table.editCellAt(0, 1);
			find((Container) table.getEditorComponent(), JButton.class, "...").doClick();
		});
		assertEquals("beam.dat", deck.getAttachmentFileName());

		// a name another node has is refused
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> table.setValueAt("Mesh", 0, 0));
		assertEquals(WorkflowUtils.getString("node.name.change.vetoed"), ex.getMessage());
		// a renamed node keeps its stored file: its folder follows the name
		Files.createDirectories(deck.getDefAttachmentFile().getParentFile().toPath());
		Files.writeString(deck.getDefAttachmentFile().toPath(), "load = 2\n");
		table.setValueAt("Beam", 0, 0);
		assertEquals("Beam", deck.getName());
		assertEquals("load = 2\n", Files.readString(deck.getDefAttachmentFile().toPath()));
		// an empty name is refused as well: the node keeps its name and its stored file
		assertThrows(IllegalArgumentException.class, () -> table.setValueAt("", 0, 0));
		assertEquals("load = 2\n", Files.readString(deck.getDefAttachmentFile().toPath()));
	}
}
