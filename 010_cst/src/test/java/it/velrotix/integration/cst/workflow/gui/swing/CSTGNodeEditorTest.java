/*
 * Drives the CST node's configuration editor through live Swing dialogs. Each test reads a node
 * from a workflow written into its temporary directory and wraps it in an EditedNode. It registers
 * whenShown callbacks before opening a dialog, and those callbacks click buttons and edit fields
 * once the window appears. The tests check what OK saves into the node, that the driver editor
 * writes and then removes a custom driver file, that the project action touches the project file,
 * and that the parameter chooser turns an introspected parameter into an input port. The
 * class-wide timeout, run on a separate thread, ends a test whose dialog is never closed.
 */
package it.velrotix.integration.cst.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cst.remote.CSTIntegrationTest;
import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.cst.props.CSTPort;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The CST editor as the host opens it, under Xvfb: OK, Edit Driver, Edit Project and the parameter chooser. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CSTGNodeEditorTest
{
	/**
	 * Each test gets a fresh directory, so project and driver files written by one test are not
	 * seen by another.
	 */
	@TempDir
	Path dir;

	private EditedNode<CSTNode> edit(String attributes) throws Exception
	{
		// The empty two-dimensional array adds nothing beyond the node attributes to the workflow
		// that is read.
		CSTNode node = CSTIntegrationTest.read(dir, attributes, new String[0][]);
		// EditedNode takes the concrete DefaultWorkflowGeometry, so the node's geometry is cast to
		// it.
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	/** The EM Studio node's electrostatic solver, which the Microwave Studio list lacks, stays chosen: its list was swapped. */
	@Test
	void okSavesTheSettingsWithTheSolverOfTheApplication() throws Exception
	{
		// The solver read from these attributes must come back as CSTNode.E_STATIC_KEY after OK,
		// so this checks that the editor does not reset it.
		EditedNode<CSTNode> edited = edit("application=\"s\" solver=\"6\"");
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				// Column 0 holds the row labels and is compared with the localized string, so the
				// test follows the resource bundle rather than fixed text.
				if (CSTNodeManager.getString("cst.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Patch", row, 1);
				}
			}
			// Clicking OK inside the callback closes the editor, which lets showDialog return
			// true.
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Patch", edited.node.getName());
		assertEquals("s", edited.node.getApplication());
		assertEquals(CSTNode.E_STATIC_KEY, edited.node.getSolver());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefault() throws Exception
	{
		EditedNode<CSTNode> edited = edit("");
		// The custom driver path is taken before the dialogs open, so the file can be checked both
		// while the editor is open and after it closes.
		File custom = edited.node.getCustomDriverFile();
		// The driver editor's title is the localized prefix followed by the node name, and the
		// inner whenShown callbacks match on it.
		String title = CSTNodeManager.getString("cst.label.editor.driver.title") + edited.node.getName();
		String editDriver = CSTNodeManager.getString("cst.label.edit.driver");
		whenShown(edited.editor.getTitle(), dialog -> {
			// This callback is registered before Edit Driver is clicked, so it is waiting when the
			// driver dialog opens.
			whenShown(title, driver -> {
				JTextComponent text = find(driver, JTextComponent.class, null);
				// The default driver text passes a -macro option, which shows that the default
				// driver was loaded before the text is replaced.
				assertTrue(text.getText().contains("-macro"));
				text.setText("@echo off\r\necho custom\r\n");
				find(driver, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			find(dialog, JButton.class, editDriver).doClick();
			// This is checked right after the click returns, so OK in the driver dialog has
			// already written the custom file.
			assertTrue(custom.canRead());
			// On the second opening, Default is pressed instead of OK.
			whenShown(title, driver -> find(driver, JButton.class, "Default").doClick());
			find(dialog, JButton.class, editDriver).doClick();
			// The node editor is cancelled, yet the file is still expected to be gone, so Default
			// removes the file at once rather than when the node is saved.
			find(dialog, JButton.class, SwingUtils.CANCEL_LABEL).doClick();
		});
		edited.showDialog();
		assertFalse(custom.exists());
	}

	/** The stand-in CST program, without a macro, shows the project in the program VISUAL names: touch, in the pom. */
	@Test
	void editProjectOpensTheProjectInCST() throws Exception
	{
		EditedNode<CSTNode> edited = edit("");
		Path project = dir.resolve("patch.v2.cst");
		// Setting the time to the epoch means any write by the launched program shows up as a
		// changed time.
		Files.setLastModifiedTime(project, FileTime.fromMillis(0));
		edited.perform(edited.action(CSTNodeManager.getString("cst.label.project.edit")));
		// The loop polls every 100 ms with no limit of its own; the class timeout bounds it if the
		// file is never touched.
		while (Files.getLastModifiedTime(project).toMillis() == 0)
		{
			Thread.sleep(100);
		}
	}

	/** The chooser's introspection lists the project's parameters and curves; a parameter linked becomes an input port. */
	@Test
	void theParameterChooserLinksAnIntrospectedParameter() throws Exception
	{
		EditedNode<CSTNode> edited = edit("");
		edited.node.getUsrDataDir().mkdirs();
		// The chooser needs a workflow editor, so one is placed in an 800 by 600 frame that is
		// never shown and is disposed at the end.
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(edited.node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		// getDecorator is declared on CSTGNodeEditor, hence the cast of the editor.
		DefaultParameterChooser chooser = new DefaultParameterChooser(((CSTGNodeEditor) edited.editor).getDecorator(), edited.node,
			workflowEditor);
		// This is registered before the chooser opens, so the introspection step completes without
		// a user.
		okWhenIntrospected();
		StringBuilder shown = new StringBuilder();
		// The chooser dialog is matched by its title prefix rather than by an exact title.
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			// The first tree linker is the one this test links from; the resulting port is then
			// looked for on connector 1.
			TreeLinker<?> inputs = chooser.getTreeLinkerList().get(0);
			JTree tree = inputs.getIntroTree().getTree();
			// depthFirstEnumeration visits children before their parents and the root last, so the
			// leaves a, b and c are appended before any parent label.
			Enumeration<TreeNode> intro = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (intro.hasMoreElements())
			{
				DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) intro.nextElement();
				String label = ((IntroTreeNode) introNode.getUserObject()).getLabel();
				shown.append(label).append(';');
				// setSelectionPath replaces any earlier selection, so only the b leaf is selected
				// when links are added.
				if ("b".equals(label))
				{
					tree.setSelectionPath(new TreePath(introNode.getPath()));
				}
			}
			// The link is created from the intro tree selection before OK commits the chooser.
			inputs.addSelectedLinks();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// This returns once the callback has clicked OK.
		chooser.showSelectDialog();
		frame.dispose();
		// The collected labels are passed as the failure message, so a mismatch shows the whole
		// traversal.
		assertTrue(shown.toString().startsWith("a;b;c;"), shown.toString());
		// The linked parameter must now be the first port on connector 1.
		CSTPort port = (CSTPort) edited.node.getPorts(1).iterator().next();
		assertEquals("b", port.getParamPath());
	}
}
