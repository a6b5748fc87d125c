/*
 * Drives the curve fitting node editor and its parameter chooser through live dialogs. The first
 * test builds a bare node, ticks the fork option in the settings table, records whether the
 * timeout property is still enabled at that moment, and then saves with OK. The second test reads
 * a workflow with one absolute-corridor output, opens the chooser, edits that output's tolerance,
 * and links the minimum-error leaf as a further output. It then runs the job to check that both
 * the edit and the new link reach the results. The class-wide timeout ends a test whose dialog
 * stays open.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.curvefitting.CurveFittingWorkflows;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build.CurveFittingParameterChooser;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The curve fitting editor and its parameter chooser as the host opens them, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CurveFittingGNodeEditorTest
{
	/**
	 * This label serves twice: to find the chooser leaf, and as the result key, since the ports
	 * that OK makes are named after their leaves.
	 */
	private static final String MIN_ERROR = CurveFittingNodeManager.getString("curvefitting.intro.element.label.min_err");

	@TempDir
	Path dir;

	/**
	 * This holds the helper of the job run in the second test, so the after-each hook can remove
	 * its directory.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the row of the table whose label is that */
	private static int row(JTable table, String label)
	{
		// A linear scan that returns the first row whose column 0 equals the label, or -1, which
		// the findWhere predicates test with >= 0.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				return row;
			}
		}
		return -1;
	}

	@Test
	void forkDisablesTheTimeoutAndOkSavesIt()
	{
		EditedNode<CurveFittingNode> edited = new EditedNode<>(
			CurveFittingNodeManager.class.getResource("/it/velrotix/integration/curvefitting/nodemanagers.list"), dir.toFile(),
			geometry -> new CurveFittingNode(geometry, 0, 0, 0));
		List<Boolean> timeoutEnabled = new ArrayList<>();
		// The editor dialog is recognised by having an OK button rather than by its title.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null, dialog -> {
			// The table is chosen by its content, the row with the fork label, rather than by
			// being the first CategoryTable found.
			CategoryTable table = findWhere(dialog, CategoryTable.class, t -> row(t, IntegrationUtils.FORK_LABEL) >= 0);
			// The value is set through the model, and the timeout row is read right after, so it
			// must reflect the fork change immediately.
			table.getModel().setValueAt(Boolean.TRUE, row(table, IntegrationUtils.FORK_LABEL), 1);
			// The state is collected in a list because a lambda cannot reassign a local variable,
			// and the assertion is made after the dialog closes.
			timeoutEnabled.add(((Property) table.getValueAt(row(table, CurveFittingGNodeEditor.TIMEOUT_LABEL), 1)).isEnabled());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// A single false entry also shows that the callback ran exactly once.
		assertEquals(List.of(false), timeoutEnabled);
		assertTrue(edited.node.isFork());
	}

	@Test
	void chooserLinksAnOutputAndSavesAnEditedToleranceForTheRun() throws Exception
	{
		// Errors of 1 2 3 against 2 4 4 are 1 2 1.
		CurveFittingNode node = new CurveFittingWorkflows()
			.input("in", "type=\"INPUT\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3")
			.input("target", "type=\"TARGET\" curve=\"DIRECT\" parameter=\"Y\"", "2 4 4")
			.output("abs", "java.lang.Double", "type=\"OUTPUT\" method=\"CORRIDOR_ABS\" output=\"ERROR\"",
				"<EDITABLE key=\"ABSOLUTE_VALUE\" value=\"0.5\" datatype=\"scalar\" minimum=\"0.0\"/>")
			.read(dir.toFile());
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		// getDecorator is declared on CurveFittingGNodeEditor, hence the cast of the manager's
		// editor.
		CurveFittingGNodeEditor editor = (CurveFittingGNodeEditor) node.getNodeManager().getNodeConfigurationEditor();
		CurveFittingParameterChooser chooser = new CurveFittingParameterChooser(editor.getDecorator(), node, workflowEditor);
		List<String> tabs = new ArrayList<>();
		// The chooser dialog is recognised by containing a JTabbedPane.
		whenShown(JTabbedPane.class, dialog -> {
			JTabbedPane tabbedPane = find(dialog, JTabbedPane.class, null);
			for (int i = 0; i < tabbedPane.getTabCount(); i++)
			{
				tabs.add(tabbedPane.getTitleAt(i));
			}
			// Index 2 is the output results tab, as the tab-order assertion below confirms, and
			// linker 2 belongs to it.
			tabbedPane.setSelectedIndex(2);
			TreeLinker<?> outputs = chooser.getTreeLinkerList().get(2);
			// Row 1 of the variable tree selects the existing abs output, so the table shows its
			// properties.
			outputs.getVarTree().getTree().setSelectionRow(1);
			CategoryTable table = findWhere(dialog, CategoryTable.class, t -> row(t, "abs") >= 0);
			// The row after the abs label holds its tolerance, and the value is set as the text
			// 1.5.
			table.getModel().setValueAt("1.5", row(table, "abs") + 1, 1);
			outputs.getVarTree().getTree().clearSelection();
			// A depth-first search selects the leaf labelled with the minimum-error text before
			// the link is added.
			Enumeration<TreeNode> intro = ((DefaultMutableTreeNode) outputs.getIntroTree().getTree().getModel().getRoot())
				.depthFirstEnumeration();
			while (intro.hasMoreElements())
			{
				DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) intro.nextElement();
				if (MIN_ERROR.equals(((IntroTreeNode) introNode.getUserObject()).getLabel()))
				{
					outputs.getIntroTree().getTree().setSelectionPath(new TreePath(introNode.getPath()));
				}
			}
			outputs.addSelectedLinks();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// This returns once the callback has clicked OK.
		chooser.showSelectDialog();
		frame.dispose();
		assertArrayEquals(new String[] { CurveFittingParameterChooser.INPUT_CURVE_TAB_LABEL,
			CurveFittingParameterChooser.TARGET_CURVE_TAB_LABEL, CurveFittingParameterChooser.OUTPUT_RESULT_TAB_LABEL },
			tabs.toArray());
		// The port read from the workflow and the newly linked one.
		assertEquals(2, node.getPorts(1).size());
		helper = HostRuns.helper(node);
		Map<String, Object> result = HostRuns.run(HostRuns.setUp(helper));
		// the ports that OK makes are named after the chooser's leaves
		assertEquals(2.0, result.get(CurveFittingNodeManager.getString("curvefitting.intro.element.label.corridor_abs_err")));
		// The smallest of the errors 1 2 1.
		assertEquals(1.0, result.get(MIN_ERROR));
	}
}
