/*
 * Drives the Subprocess node's configuration dialog, its parameter chooser and its Edit Subprocess
 * action through real Swing windows. Each test registers a handler with whenShown before it opens
 * a dialog, and the handler clicks the buttons when the dialog appears. The call that opened the
 * dialog then returns, and the test checks what the node holds. createNode builds a fresh project
 * and edited node in the temporary directory before every test, so no test sees another's
 * settings.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.subprocess.SubprocessProjects;
import it.velrotix.integration.subprocess.workflow.SubprocessIntrospector;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Subprocess editor as the host opens it, under Xvfb: its dialog, its parameter chooser and its Edit Subprocess action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SubprocessGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * This is the same object as edited.node, kept in its own field so the tests can read and set
	 * it directly.
	 */
	private SubprocessNode node;
	private EditedNode<SubprocessNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		File prj = SubprocessProjects.project(dir.toFile(), true);
		// The edited node is built from the module's node manager list and the temporary
		// directory, and its factory makes the node on the geometry that EditedNode supplies.
		edited = new EditedNode<>(SubprocessNodeManager.class.getResource("/it/velrotix/integration/subprocess/nodemanagers.list"),
			dir.toFile(), geometry -> new SubprocessNode(geometry, 0, 0, 0));
		node = edited.node;
		// The node points at the project file created above, which the dialog and the Edit
		// Subprocess action both work on.
		node.setDocumentFile(prj.toURI());
	}

	@Test
	void okSavesTheLoopSettings()
	{
		node.setTypeLoop(SubprocessNode.CONDITIONAL_LOOP_KEY);
		node.setLoopConditionPosition(SubprocessNode.AFTER_KEY);
		node.setLoopConditionExpression("_loopCounter < 2");
		// OK is clicked as soon as the dialog shows, so the loop values set before opening must
		// come back unchanged through the dialog's save.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(SubprocessNode.CONDITIONAL_LOOP_KEY, node.getTypeLoop());
		assertEquals(SubprocessNode.AFTER_KEY.intValue(), node.getLoopConditionPosition());
		assertEquals("_loopCounter < 2", node.getLoopConditionExpression());
		// No setter is called for this flag, so choosing the conditional loop type is what must
		// turn loops on.
		assertTrue(node.isUseLoops());
	}

	@Test
	void theLoopConditionIsEditedInTheScriptPadBesideTheProjectVariables()
	{
		node.setTypeLoop(SubprocessNode.CONDITIONAL_LOOP_KEY);
		// The row is matched by the label text the table displays, so the lookup uses the same
		// resource key the editor uses.
		String label = SubprocessNodeManager.getString("subprocess.loop.condition.label");
		// This one-element array lets the lambda hand the pad's tree out to the assertion after
		// the dialog closes.
		JTree[] variables = new JTree[1];
		// The title predicate picks only the node editor's own dialog, so the handler does not
		// also fire for the script pad.
		whenShown(dialog -> dialog.getTitle().equals(edited.editor.getTitle()), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (label.equals(table.getValueAt(row, 0)))
				{
					// Column 1 holds the value, and starting an edit on the condition row is what
					// brings up the script pad handled below.
					table.editCellAt(row, 1);
				}
			}
			whenShown(CalculatorExpressionEditor.TITLE, pad -> {
				variables[0] = find(pad, JTree.class, null);
				find(pad, JTextArea.class, null).setText("_loopCounter < 5");
				find(pad, JButton.class, SwingUtils.OK_LABEL).doClick();
				// The editor's OK is queued for later on the event thread, so it runs after the
				// pad's own OK has been handled rather than inside the pad's handler.
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
		});
		assertTrue(edited.showDialog());
		assertEquals("_loopCounter < 5", node.getLoopConditionExpression());
		// the project's inputs, its outputs and the process variables (counter, exit port)
		assertEquals(3, variables[0].getModel().getChildCount(variables[0].getModel().getRoot()));
	}

	@Test
	void parameterChooserLinksAForeachVectorAsAForeachPort() throws Exception
	{
		// This test reads its own node from XML that names scale.prj and a loop type, instead of
		// using the node made in createNode.
		SubprocessNode read = SubprocessProjects.read(dir.toFile(), "document='scale.prj' type.loop='2'", "</NODE>");
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(read.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		// The chooser takes its decorator from the configuration editor that the node's manager
		// provides, and it edits the node that was read.
		SubprocessParameterChooser chooser = new SubprocessParameterChooser(
			((SubprocessGNodeEditor) read.getNodeManager().getNodeConfigurationEditor()).getDecorator(), read, workflowEditor);
		// the introspection's log window stays until its OK, once the introspection is done
		okWhenIntrospected();
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			// The first tree linker in the list holds the inputs.
			TreeLinker<?> inputs = chooser.getTreeLinkerList().get(0);
			// A depth-first walk visits every node of the introspection tree.
			Enumeration<TreeNode> intro = ((DefaultMutableTreeNode) inputs.getIntroTree().getTree().getModel().getRoot()).depthFirstEnumeration();
			while (intro.hasMoreElements())
			{
				DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) intro.nextElement();
				IntroTreeNode variable = (IntroTreeNode) introNode.getUserObject();
				// Only a node labelled X whose parent is the foreach iterable vectors category is
				// selected, so an X found anywhere else is not linked.
				if ("X".equals(variable.getLabel()) && SubprocessIntrospector.FOREACH_ITERABLE_VECTORS_NAME.equals(
					((IntroTreeNode) ((DefaultMutableTreeNode) introNode.getParent()).getUserObject()).getLabel()))
				{
					inputs.getIntroTree().getTree().setSelectionPath(new TreePath(introNode.getPath()));
				}
			}
			inputs.addSelectedLinks();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		chooser.showSelectDialog();
		frame.dispose();
		// The first port returned by getPorts(1) must be the one the link created, named after the
		// variable and marked foreach.
		SubprocessPort port = (SubprocessPort) read.getPorts(1).iterator().next();
		assertEquals("X", port.getName());
		assertTrue(port.isForeach());
	}

	@Test
	void editSubprocessOpensTheModelerOnTheProject()
	{
		// The Edit Subprocess action is looked up by its resource label and then performed.
		edited.perform(edited.action(SubprocessNodeManager.getString("gnode.edit.process.button.label")));
		// The modeler is recognised by a showing frame titled with the project file name, and it
		// is disposed so that it does not outlive the test.
		for (Frame frame : Frame.getFrames())
		{
			if (frame.isShowing() && "scale.prj".equals(frame.getTitle()))
			{
				frame.dispose();
				return;
			}
		}
		throw new AssertionError("no modeler window");
	}
}
