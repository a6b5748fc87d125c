/*
 * Drives the MPI node's editor through EditedNode and the EditorDialogs helpers. Each test first
 * registers, with whenShown, a predicate that recognises a dialog and an action to run on it, and
 * then opens the dialog, so the action clicks buttons while the dialog is up. Every test starts
 * from a fresh node in its own temporary directory, whose project is a one-line file naming the
 * study Cover. The class timeout runs each test on a separate thread, so a dialog that never
 * closes fails the test instead of blocking the run.
 */
package it.velrotix.integration.mpi.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mpi.remote.MPIIntegrationTest;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Moldflow editor as the host opens it on Windows (the surefire configuration reports Windows), under Xvfb: its
 * dialog, Edit Project through the stand-in stubs/bin/synergy.exe, which shows the project in the program VISUAL names,
 * and the parameter chooser with the node's decorator, on the sample project.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MPIGNodeEditorTest
{
	/**
	 * Runs once when the class loads, so the preferences set by MPIIntegrationTest are in place
	 * before any node or editor here is built.
	 */
	static
	{
		MPIIntegrationTest.setPreferences();
	}

	@TempDir
	Path dir;

	private MPINode node;
	private EditedNode<MPINode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// EditedNode builds the geometry from the module's nodemanagers.list with the temporary
		// directory as its directory, and the lambda makes the node on that geometry.
		edited = new EditedNode<>(MPINodeManager.class.getResource("/it/velrotix/integration/mpi/nodemanagers.list"), dir.toFile(),
			geometry -> new MPINode(geometry, 0, 0, 0));
		node = edited.node;
		// The project file holds the single line "study Cover". The Edit Project test expects
		// exactly this text back, and the OK test expects this URI and study unchanged after the
		// dialog.
		node.setProject(Files.writeString(dir.resolve("cover.mpi"), "study Cover\n").toUri());
		node.setStudy("Cover");
	}

	@Test
	void okSavesTheNode()
	{
		// The handler waits until the dialog has its OK button before clicking it. It must be
		// registered before showDialog, because the click has to happen while that call has the
		// dialog open.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.resolve("cover.mpi").toUri(), node.getProjectFile());
		assertEquals("Cover", node.getStudy());
	}

	@Test
	void editProjectOpensTheProjectInSynergy() throws Exception
	{
		// the stand-in synergy.exe shows the project in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals("study Cover\n", shownInVisual(() -> edited.perform(edited.action(MPINodeManager.getString("mpi.label.project.edit")))));
	}

	@Test
	void theParameterChooserShowsTheStudysParametersAndInjectionPoints() throws Exception
	{
		// Overwrites the one-line cover.mpi from createNode with the sample project, whose path is
		// resolved against the working directory. REPLACE_EXISTING is needed because the target
		// already exists.
		node.setProject(Files.copy(new File("../start/workflows/mpi-cover.mpi").toPath(), dir.resolve("cover.mpi"),
			StandardCopyOption.REPLACE_EXISTING).toUri());
		// mkdirs returns quietly when the directory already exists, so this only makes sure the
		// directory is there before the chooser starts.
		node.getUsrDataDir().mkdirs();
		okWhenIntrospected();
		StringBuilder shown = new StringBuilder();
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			// Picks the tree that has rows and whose root holds an IntroTreeNode, skipping any
			// other tree the dialog contains.
			JTree inputs = findWhere(dialog, JTree.class, tree -> tree.getRowCount() > 0
				&& ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject() instanceof IntroTreeNode);
			// getRowCount is read again on each pass, so rows revealed by expanding a parent are
			// reached and expanded too, which leaves the whole tree open.
			for (int row = 0; row < inputs.getRowCount(); row++)
				inputs.expandRow(row);
			// Visible rows come in tree order, so the labels are joined parent before child, each
			// followed by ';', as in "...;injection_folder;NBC1;NBC2;".
			for (int row = 0; row < inputs.getRowCount(); row++)
				shown.append(((IntroTreeNode) ((DefaultMutableTreeNode) inputs.getPathForRow(row).getLastPathComponent()).getUserObject()).getLabel()).append(';');
			// Closing the chooser with OK lets showSelectDialog return, so the collected labels
			// can then be checked.
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The chooser gets a workflow editor on the node's own geometry. Its frame is only sized,
		// never shown, and is disposed once the chooser has returned.
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		new DefaultParameterChooser(((MPIGNodeEditor) edited.editor).getDecorator(), node, workflowEditor).showSelectDialog();
		frame.dispose();
		// The leading ';' makes the check match a whole label rather than the end of a longer one.
		// The second check requires the injection points to be the last rows.
		assertTrue(shown.toString().contains(";Melt temperature melt: [C];"), shown.toString());
		assertTrue(shown.toString().endsWith(";injection_folder;NBC1;NBC2;"), shown.toString());
	}
}
