/*
 * Opens the support file editor through the configuration editor of the node's manager, on a GNode
 * around a node that starts with two files. The dialog handler removes the first entry, adds a
 * real file through the file chooser and presses OK. The test then checks the node's final list,
 * in order.
 */
package it.velrotix.integration.supportfile.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.gui.swing.GNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The support file editor as the host opens it, under Xvfb: files removed and added, then OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SupportFileGNodeEditorTest {

	@TempDir
	Path dir;

	@Test
	void okSavesTheListWithRemovedAndChosenFiles() throws Exception {
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
				SupportFileNodeManager.class.getResource("/it/velrotix/integration/supportfile/nodemanagers.list"), null);
		SupportFileNode node = new SupportFileNode(geometry, 0, 0, 0);
		// The node is added to the geometry before the GNode is built around it and the geometry's
		// workflow model.
		geometry.addNode(node);
		node.setSupportFiles(List.of("/data/a.txt", "/data/b.txt"));
		// A real file is written so that the file chooser has something to pick.
		File chosen = Files.writeString(dir.resolve("c.txt"), "c").toFile();

		whenShown(JList.class, dialog -> {
			// Selecting index 0 makes /data/a.txt the entry that the remove button drops.
			find(dialog, JList.class, null).setSelectedIndex(0);
			find(dialog, AbstractButton.class, SupportFileNodeManager.getString("supportfile.label.remove.file")).doClick();
			// The chooser's handler is registered before the add button is clicked, because that
			// click is what opens the chooser.
			whenShown(JFileChooser.class, chooserDialog -> chooseFile(chooserDialog, chosen));
			// the add button returns once its chooser has closed and the file is added
			find(dialog, AbstractButton.class, SupportFileNodeManager.getString("supportfile.label.add.file")).doClick();
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null,
				new GNode(node, geometry.getWorkflowModel())));

		// /data/b.txt stays first, and the chosen file is appended after it by its absolute path.
		assertEquals(List.of("/data/b.txt", chosen.getAbsolutePath()), node.getSupportFiles());
	}
}
