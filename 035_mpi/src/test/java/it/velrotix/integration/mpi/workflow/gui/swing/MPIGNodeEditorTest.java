package it.velrotix.integration.mpi.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mpi.MPIUtils;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Moldflow editor as the host opens it on Windows (the surefire configuration reports Windows), under Xvfb: its
 * dialog, and Edit Project through the stand-in stubs/bin/synergy.exe, which shows the project in the program VISUAL
 * names (the surefire configuration points it at target/viewer, which this test writes).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MPIGNodeEditorTest
{
	static
	{
		// the preferences are read once, when the manager's class is loaded
		Preferences.userNodeForPackage(MPIUtils.class).put("mpi.synergy.exe", new File("../stubs/bin/synergy.exe").getAbsolutePath());
	}

	@TempDir
	Path dir;

	private MPINode node;
	private EditedNode<MPINode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		edited = new EditedNode<>(MPINodeManager.class.getResource("/it/velrotix/integration/mpi/nodemanagers.list"), dir.toFile(),
			geometry -> new MPINode(geometry, 0, 0, 0));
		node = edited.node;
		node.setProject(Files.writeString(dir.resolve("cover.mpi"), "study Cover\n").toUri());
		node.setStudy("Cover");
	}

	@Test
	void okSavesTheNode()
	{
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.resolve("cover.mpi").toUri(), node.getProjectFile());
		assertEquals("Cover", node.getStudy());
	}

	@Test
	void editProjectOpensTheProjectInSynergy() throws Exception
	{
		File viewer = new File(System.getenv("VISUAL"));
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		viewer.setExecutable(true);
		File opened = new File(viewer.getPath() + ".opened");
		opened.delete();
		edited.perform(edited.action(MPINodeManager.getString("mpi.label.project.edit")));
		while (!opened.isFile() || opened.length() == 0)
			Thread.sleep(50);
		assertEquals(dir.resolve("cover.mpi").toFile().getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}
}
