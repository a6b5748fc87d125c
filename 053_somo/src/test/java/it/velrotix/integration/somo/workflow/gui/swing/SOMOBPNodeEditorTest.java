/*
 * Drives the node's dialogs on screen. Handlers are registered with whenShown before a dialog
 * opens, and each clicks through the window whose title matches. The first test picks another
 * project version and checks that the node's ports follow it. The second opens the parameter
 * chooser and answers its question about bounds.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.somo.SomoWorkflows;
import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOMO node's editor as the host opens it, under Xvfb: another version picked in the project chooser, saved with OK; the
 * parameter chooser's OK asking about the inputs' bounds.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SOMOBPNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Returns the port names on one connector in the node's order; the tests read connector 1 for
	 * length and loads and connector 3 for mass.
	 */
	private static List<String> names(SOMOBPNode node, int connector)
	{
		return node.getPorts(connector).stream().map(p -> ((IntegrationPort) (Port) p).getName()).collect(Collectors.toList());
	}

	@Test
	void anotherVersionDropsThePortsItLacksAndOkSavesIt() throws Exception
	{
		SOMOBPNode node = SomoWorkflows.read(dir);
		EditedNode<SOMOBPNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Selects the tree row whose user object prints as 2; setSelectionRow replaces the
		// selection, so if several rows match, the last one wins.
		whenShown("Project chooser", chooser -> {
			JTree tree = findWhere(chooser, JTree.class, t -> true);
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				if ("2".equals(String.valueOf(((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject())))
				{
					tree.setSelectionRow(row);
				}
			}
			find(chooser, JButton.class, "OK").doClick();
		});
		// The properties dialog opens the project chooser from its select-project button, which
		// runs the handler above, and then saves with OK.
		whenShown(SOMOBPUtils.getString("somobp.node.editor.label.properties"), dialog -> {
			find(dialog, JButton.class, SOMOBPUtils.getString("somobp.node.editor.label.selectprj")).doClick();
			find(dialog, JButton.class, "OK").doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(12L, node.getProjectVersionId());
		assertEquals("2", node.getProjectVersionName());
		// thickness, an input of the old version, is gone; only the new version's length and loads
		// remain, with mass as the one output.
		assertEquals(List.of("length", "loads"), names(node, 1));
		assertEquals(List.of("mass"), names(node, 3));
	}

	@Test
	void chooserOkAsksOnlyAboutBoundsThatReachOutsideTheModel() throws Exception
	{
		// Gives the input whose value is 0.05 the bounds 0 and 1, wider than the model's; after
		// Yes they become 0.01 and 0.2.
		SOMOBPNode node = SomoWorkflows.read(dir, "value=\"0.05\"", "value=\"0.05\" lowerbound=\"0\" upperbound=\"1\"");
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		// A one-slot array lets the handler's lambda hand back the question's text.
		String[] asked = new String[1];
		whenShown(IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.bounds.title"), dialog -> {
			asked[0] = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
			find(dialog, JButton.class, UIManager.getString("OptionPane.yesButtonText")).doClick();
		});
		// Every handler is registered before showSelectDialog opens the dialogs they answer.
		okWhenIntrospected();
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		new SomoBPParameterChooser(((SOMOBPNodeEditor) node.getNodeManager().getNodeConfigurationEditor()).getDecorator(), node, workflowEditor)
			.showSelectDialog();
		frame.dispose();
		// length has no bounds of its own: only thickness, whose bounds reach outside the model's, is asked about and narrowed
		assertFalse(asked[0].contains("length"), asked[0]);
		InputNode thickness = (InputNode) node.getWorkflowGeometry().getNodeFromName("thickness");
		assertEquals(List.of(0.01, 0.2), List.of(thickness.getLowerBound(), thickness.getUpperBound()));
	}
}
