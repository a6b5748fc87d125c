/*
 * Drives the project file configuration editor through EditedNode, with its real dialog and file
 * chooser. whenShown registers a handler that runs once the dialog holding a FileSystemTreeTable
 * appears. Inside that handler, a nested handler answers the JFileChooser that the add button
 * opens, so each handler must be registered before the click that shows its dialog. showDialog
 * returns after OK closes the editor, and the tests then check the files left in the node's
 * project-files folder and the node's settings. The timeout runs each test in a separate thread,
 * so a dialog left open fails the test instead of hanging the build.
 */
package it.velrotix.integration.projectfile.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.projectfile.workflow.ProjectFileNode;
import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.filestreetable.FileSystemTreeTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The project file editor as the host opens it, under Xvfb: files and a folder added, some removed, then OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProjectFileNodeConfigurationEditorTest {

	@TempDir
	Path dir;

	@Test
	void addRemoveAndOkKeepTheRootAndSaveTheNode() throws Exception {
		// Builds a geometry from the descriptor with the temporary folder as its workflow folder,
		// and makes the node through the factory lambda.
		EditedNode<ProjectFileNode> edited = new EditedNode<ProjectFileNode>(
				ProjectFileNodeManager.class.getResource("/it/velrotix/integration/projectfile/nodemanagers.list"), dir.toFile(),
				geometry -> new ProjectFileNode(geometry, 0, 0, 0));
		// The root is taken before editing, so the final walk checks the same folder after its own
		// tree row has been selected for removal.
		File root = edited.node.getProjectFilesDir();
		File params = Files.writeString(dir.resolve("params.txt"), "alpha=1\n").toFile();
		// mesh is mesh/sub. old.dat is then written beside sub, so the mesh folder holds
		// sub/grid.dat and old.dat.
		Path mesh = Files.createDirectories(dir.resolve("mesh/sub"));
		Files.writeString(mesh.resolve("grid.dat"), "1 2 3\n");
		Files.writeString(mesh.resolveSibling("old.dat"), "0\n");

		whenShown(FileSystemTreeTable.class, dialog -> {
			// Registered before the add click, because the click opens the chooser and the handler
			// must already be waiting for it.
			whenShown(JFileChooser.class, chooserDialog -> {
				JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
				// Selects params.txt and the mesh folder (the parent of mesh/sub), so one add
				// copies a single file and a folder tree.
				chooser.setSelectedFiles(new File[] { params, mesh.getParent().toFile() });
				chooser.approveSelection();
			});
			// the add button returns once its chooser has closed and the files are copied
			find(dialog, AbstractButton.class, ProjectFileNodeManager.getString("projectfile.label.add.file")).doClick();
			// The add click has returned at this point, so the tree already shows the copied
			// entries.
			FileSystemTreeTable tree = find(dialog, FileSystemTreeTable.class, null);
			// rows: projectfiles, mesh, params.txt; the root and the mesh folder selected
			tree.setSelectionRows(new int[] { 0, 1 });
			// Remove acts on both selected rows. The walk below shows that mesh and everything
			// under it are gone, while the root folder itself stays.
			find(dialog, AbstractButton.class, ProjectFileNodeManager.getString("projectfile.label.remove.file")).doClick();
			JTable table = find(dialog, CategoryTable.class, null);
			// Finds the verbose row by its label in column 0 and puts false into column 1, as a
			// user unticking the box would.
			for (int row = 0; row < table.getRowCount(); row++) {
				if (ProjectFileNodeManager.getString("projectfile.label.verbose").equals(table.getValueAt(row, 0))) {
					table.setValueAt(Boolean.FALSE, row, 1);
				}
			}
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// true means the dialog was closed with OK, which is what saves the node.
		assertTrue(edited.showDialog());

		try (Stream<Path> left = Files.walk(root.toPath())) {
			// The walk yields the root itself as "" and the one file left. Sorting makes the
			// result independent of the order the file system returns.
			assertEquals("[, params.txt]", left.map(p -> root.toPath().relativize(p).toString()).sorted().collect(Collectors.toList()).toString());
		}
		// The value changed in the property table reached the node through OK.
		assertEquals(false, edited.node.isVerbose());
	}

	@Test
	void aFolderWithASpaceInItsNameIsAddedWithItsFiles() throws Exception {
		EditedNode<ProjectFileNode> edited = new EditedNode<ProjectFileNode>(
				ProjectFileNodeManager.class.getResource("/it/velrotix/integration/projectfile/nodemanagers.list"), dir.toFile(),
				geometry -> new ProjectFileNode(geometry, 0, 0, 0));
		// The space in the folder name must survive the chooser and the copy.
		Path mesh = Files.createDirectories(dir.resolve("my mesh"));
		Files.writeString(mesh.resolve("grid.dat"), "1 2 3\n");

		whenShown(FileSystemTreeTable.class, dialog -> {
			whenShown(JFileChooser.class, chooserDialog -> {
				JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
				chooser.setSelectedFiles(new File[] { mesh.toFile() });
				chooser.approveSelection();
			});
			find(dialog, AbstractButton.class, ProjectFileNodeManager.getString("projectfile.label.add.file")).doClick();
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The folder keeps its name, space included, with its file inside.
		assertTrue(new File(edited.node.getProjectFilesDir(), "my mesh/grid.dat").isFile());
	}
}
