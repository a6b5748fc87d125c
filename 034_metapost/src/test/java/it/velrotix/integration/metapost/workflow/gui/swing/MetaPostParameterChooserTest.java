/*
 * Opens the parameter chooser on a META Post node's introspection and checks that selecting a
 * history component creates an output port. The node comes from the integration test's read helper
 * with no ports. The chooser needs a workflow editor placed in a frame and the node editor's
 * decorator. Two dialog handlers are registered before showSelectDialog: one confirms the
 * introspection log, and the other selects and links every intro tree node labelled y in each tree
 * linker and then presses OK.
 */
package it.velrotix.integration.metapost.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.metapost.props.MetaPostPort;
import it.velrotix.integration.metapost.remote.MetaPostIntegrationTest;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.nio.file.Path;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The editor's parameter chooser on the stand-in's results: a history's y picked becomes a MetaPostPort output. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MetaPostParameterChooserTest
{
	@TempDir
	Path dir;

	@Test
	void pickedHistoryComponentBecomesAnOutputPort() throws Exception
	{
		MetaPostIntegrationTest.setMetaExe();
		MetaPostNode node = MetaPostIntegrationTest.read(dir, MetaPostIntegrationTest.SESSION);
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		// The frame only gives the workflow editor a sized parent; it is disposed once the chooser
		// has closed.
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		// The decorator comes from the manager's configuration editor, cast to the META Post
		// editor.
		DefaultParameterChooser chooser = new DefaultParameterChooser(
			((MetaPostGNodeEditor) node.getNodeManager().getNodeConfigurationEditor()).getDecorator(), node, workflowEditor);
		// the introspection's log window stays until its OK, once the introspection is done
		okWhenIntrospected();
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			for (TreeLinker<?> linker : chooser.getTreeLinkerList())
			{
				// depthFirstEnumeration visits every node of each intro tree, so a y part is found
				// at any depth. Each match is selected and linked before the search continues.
				Enumeration<TreeNode> intro = ((DefaultMutableTreeNode) linker.getIntroTree().getTree().getModel().getRoot()).depthFirstEnumeration();
				while (intro.hasMoreElements())
				{
					DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) intro.nextElement();
					if ("y".equals(((IntroTreeNode) introNode.getUserObject()).getLabel()))
					{
						linker.getIntroTree().getTree().setSelectionPath(new TreePath(introNode.getPath()));
						linker.addSelectedLinks();
					}
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		chooser.showSelectDialog();
		frame.dispose();
		// Connector 3 holds the outputs, and the only port there is the linked y. Its parent name
		// Disp and its block come from the session line "history 2 Disp", and its class is
		// double[].
		MetaPostPort port = (MetaPostPort) node.getPorts(3).iterator().next();
		assertEquals("y Disp history double[]", port.getName() + " " + port.getAttributes().get("parentname") + " "
			+ port.getAttributes().get("block") + " " + port.getDataClass().getSimpleName());
	}
}
