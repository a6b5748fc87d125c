/*
 * Drives the LabVIEW node's Swing editor as it behaves under a Windows OS family, with LabVIEW.exe
 * pointed at a stub through user preferences. Each test registers dialog handlers with
 * EditorDialogs.whenShown before opening the dialog that they act on. The tests check that OK
 * keeps the project VI, that Edit in LabVIEW passes the VI's canonical path to the program named
 * by VISUAL, and that the parameter chooser lists the VI and its controls.
 */
package it.velrotix.integration.labview.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.grid.GridTool;
import it.velrotix.integration.labview.LabViewUtils;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LabVIEW editor as the host opens it on Windows (with its grid tool made), under Xvfb: its dialog, and Edit in
 * LabVIEW through the stand-in stubs/bin/LabVIEW.exe, which shows the VI in the program VISUAL names (the surefire
 * configuration points it at target/viewer, which this test writes).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LabViewGNodeEditorTest
{
	@TempDir
	Path dir;

	private LabViewNode node;
	private EditedNode<LabViewNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// Set before GridTool.init and the editor are built, and cleared after each test so later
		// tests see the real OS family.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		GridTool.init();
		// Resolved against the working directory, so the stub must sit at ../stubs/bin relative to
		// where the tests run.
		Preferences.userNodeForPackage(LabViewUtils.class).put("labview.exe", new File("../stubs/bin/LabVIEW.exe").getAbsolutePath());
		edited = new EditedNode<>(LabViewNodeManager.class.getResource("/it/velrotix/integration/labview/nodemanagers.list"),
			dir.toFile(), geometry -> new LabViewNode(geometry, 0, 0, 0));
		node = edited.node;
		// Each test starts from a VI with a single control; tests that need more overwrite
		// model.vi.
		node.setProjectVI(Files.writeString(dir.resolve("model.vi"), "control x dbl = 1\n").toUri());
	}

	@AfterEach
	void clearOS()
	{
		System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
	}

	@Test
	void okSavesTheNode()
	{
		// The handler is registered before showDialog so that it clicks OK on the dialog
		// showDialog opens.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.resolve("model.vi").toUri(), node.getProjectVI());
	}

	@Test
	void editInLabVIEWOpensTheVI() throws Exception
	{
		File viewer = new File(System.getenv("VISUAL"));
		// A shell script stands in for the viewer; it writes its first argument to
		// "<script>.opened".
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		viewer.setExecutable(true);
		File opened = new File(viewer.getPath() + ".opened");
		// Removes a result from an earlier run, so the wait below ends only when this run has
		// written the file.
		opened.delete();
		edited.perform(edited.action(LabViewNodeManager.getString("labview.label.edit.document")));
		// Polls every 50 ms until the file exists and is non-empty; the class-level 60 s timeout
		// bounds the wait.
		while (!opened.isFile() || opened.length() == 0)
			Thread.sleep(50);
		// The newline comes from echo; the argument must be model.vi's canonical path.
		assertEquals(dir.resolve("model.vi").toFile().getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}

	/** The parameter chooser shows the controls of the VI that its introspection lists, drawn by the VI tree's renderer. */
	@Test
	void theParameterChooserShowsTheControlsOfTheVI() throws Exception
	{
		node.setProjectVI(Files.writeString(dir.resolve("model.vi"), "control gain dbl = 1\ncontrol label string\nindicator y dbl = gain\n").toUri());
		node.getUsrDataDir().mkdirs();
		okWhenIntrospected();
		StringBuilder shown = new StringBuilder();
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			// Picks the tree whose root holds an IntroTreeNode and has rows, which distinguishes
			// the introspected VI tree from other trees in the dialog.
			JTree inputs = findWhere(dialog, JTree.class, tree -> tree.getRowCount() > 0
				&& ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject() instanceof IntroTreeNode);
			// Joins each row's label with ';'. The expected "model.vi;gain;label;" shows the VI
			// first, then its two controls, with the indicator y absent.
			for (int row = 0; inputs != null && row < inputs.getRowCount(); row++)
				shown.append(((IntroTreeNode) ((DefaultMutableTreeNode) inputs.getPathForRow(row).getLastPathComponent()).getUserObject()).getLabel()).append(';');
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The chooser needs a workflow editor, so one is placed in a sized frame, which is
		// disposed once the chooser returns.
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		new DefaultParameterChooser(((LabViewGNodeEditor) edited.editor).getDecorator(), node, workflowEditor).showSelectDialog();
		frame.dispose();
		assertEquals("model.vi;gain;label;", shown.toString());
	}
}
