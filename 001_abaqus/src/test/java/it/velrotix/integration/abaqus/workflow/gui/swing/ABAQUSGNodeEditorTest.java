/*
 * Drives the ABAQUS node's Swing dialogs under a real display. Each handler is registered with
 * whenShown before the call that opens the dialog, and it edits fields and presses a button. Tests
 * build the node with ABAQUSIntegrationTest.read and find table rows by bundle text through row;
 * they then check the node, the files written, or a job run, whose helper the AfterEach hook uses
 * to remove the job directory. The class timeout runs each test in a separate thread and fails it
 * after 60 seconds, so a dialog left open does not hang the build.
 */
package it.velrotix.integration.abaqus.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.remote.ABAQUSIntegrationTest;
import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The ABAQUS editor as the host opens it, under Xvfb: OK saving its settings, Edit Driver's custom driver run by the
 * job until Default, Open ODB on the stand-in viewer, the parameter chooser's introspection with the per-port
 * settings of an output.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ABAQUSGNodeEditorTest
{
	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the row of the table whose label is the bundle's text of that key */
	private static int row(JTable table, String key)
	{
		// Compares column 0 with the localized label, returning -1 when no shown row has it;
		// findWhere uses that to pick the right CategoryTable.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (ABAQUSNodeManager.getString(key).equals(table.getValueAt(row, 0)))
			{
				return row;
			}
		}
		return -1;
	}

	/**
	 * One output P2 taking the largest MISES at the integration points, with no node, region or
	 * element set.
	 */
	private static final String MISES = ABAQUSIntegrationTest.port(2, "java.lang.Double", "Load;Frames;Frame 0;S;MISES", "max",
		"integration_point", -1, "noselection", "noselection");

	@Test
	void okSavesTheSettings() throws Exception
	{
		ABAQUSNode node = ABAQUSIntegrationTest.read(dir, "odbfile");
		EditedNode<ABAQUSNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(edited.editor.getTitle(), dialog -> {
			// The settings table is the one that shows the name row. The advanced category is
			// expanded before the timeout row is looked up.
			CategoryTable settings = findWhere(dialog, CategoryTable.class, t -> row(t, "abaqus.label.name") >= 0);
			settings.setValueAt("Beam", row(settings, "abaqus.label.name"), 1);
			settings.expandCategory(ABAQUSNodeManager.getString("abaqus.label.category.advanced"));
			settings.setValueAt("120", row(settings, "abaqus.label.timeout"), 1);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// true, because the handler closed the dialog with OK.
		assertTrue(edited.showDialog());
		assertEquals("Beam 120", node.getName() + " " + node.getTimeout());
		// The ODB is stored as a URI and resolves back to the model.odb that read wrote.
		assertEquals(dir.resolve("model.odb").toFile(), node.getUriHandler().resolve(node.getOdbFile()));
	}

	@Test
	void editDriverKeepsACustomDriverThatTheRunTakesUntilDefault() throws Exception
	{
		ABAQUSNode node = ABAQUSIntegrationTest.read(dir, "odbfile", MISES);
		EditedNode<ABAQUSNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// The driver dialog's title is the bundle title followed by the node name, and whenShown
		// waits for exactly that.
		String title = ABAQUSNodeManager.getString("abaqus.label.driver.title") + node.getName();
		whenShown(title, dialog -> {
			JTextComponent text = find(dialog, JTextComponent.class, null);
			// Adds a line after the pid line, so a run of the edited driver leaves custom.txt in
			// the job directory.
			text.setText(text.getText().replace("echo $$ > .pid", "echo $$ > .pid\necho custom > custom.txt"));
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(ABAQUSNodeManager.getString("abaqus.label.edit.driver")));
		helper = HostRuns.helper(node);
		Map<String, Object> result = HostRuns.run(HostRuns.setUp(helper));
		// The same MISES maximum as in the integration test, now from the custom driver.
		assertEquals(300.0, (Double) result.get("P2"), 1e-9);
		assertTrue(new File(helper.getJobDir(), "custom.txt").exists());
		// Pressing Default removes the node's driver file, so later runs no longer use the edited
		// driver.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(ABAQUSNodeManager.getString("abaqus.label.edit.driver")));
		assertFalse(node.getDriverFile().exists());
	}

	@Test
	void openODBShowsItInTheViewer() throws Exception
	{
		ABAQUSNode node = ABAQUSIntegrationTest.read(dir, "odbfile");
		EditedNode<ABAQUSNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Names present before Open ODB are listed, so the one new directory starting with "edit"
		// can be found.
		List<String> before = Arrays.asList(node.getTempDir().list());
		whenShown(ABAQUSNodeManager.getString("abaqus.label.warning"), dialog -> find(dialog, JButton.class, "Yes").doClick());
		edited.perform(edited.action(ABAQUSNodeManager.getString("abaqus.label.open.odb")));
		// the viewer's output, in the directory that Open ODB makes in the node's temp directory
		File[] made = node.getTempDir().listFiles((d, name) -> name.startsWith("edit") && !before.contains(name));
		assertEquals(1, made.length);
		File log = new File(made[0], ABAQUSNodeManager.getString("abaqus.out.name"));
		String shown = "";
		// Polls up to 100 times at 100 ms, about ten seconds, until the log shows the instance
		// line; the log may not exist yet at first.
		for (int wait = 0; wait < 100 && !shown.contains("instance BEAM-1"); wait++)
		{
			Thread.sleep(100);
			shown = log.canRead() ? Files.readString(log.toPath()) : "";
		}
		assertTrue(shown.startsWith("step Load: 1 frames"), shown);
	}

	@Test
	void theChooserLinksAnOutputWithItsSettingsForTheRun() throws Exception
	{
		ABAQUSNode node = ABAQUSIntegrationTest.read(dir, "odbfile");
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		DefaultParameterChooser chooser = new DefaultParameterChooser(
			((ABAQUSGNodeEditor) node.getNodeManager().getNodeConfigurationEditor()).getDecorator(), node, workflowEditor);
		// the introspection's log window stays until its OK, once the introspection is done
		okWhenIntrospected();
		// Runs once the chooser's dialog, with its introspected trees, opens from
		// showSelectDialog.
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			TreeLinker<?> linker = chooser.getTreeLinkerList().get(0);
			// Selects the intro node labelled S11; if several match, the last one in depth-first
			// order stays selected.
			Enumeration<TreeNode> intro = ((DefaultMutableTreeNode) linker.getIntroTree().getTree().getModel().getRoot()).depthFirstEnumeration();
			while (intro.hasMoreElements())
			{
				DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) intro.nextElement();
				if ("S11".equals(((IntroTreeNode) introNode.getUserObject()).getLabel()))
				{
					linker.getIntroTree().getTree().setSelectionPath(new TreePath(introNode.getPath()));
				}
			}
			// Links S11 to a variable, then selects row 1 of the variable tree, so the details
			// table shows that variable's settings.
			linker.addSelectedLinks();
			linker.getVarTree().getTree().setSelectionRow(1);
			CategoryTable settings = findWhere(dialog, CategoryTable.class, t -> row(t, "abaqus.editable.label.operation") >= 0);
			// Operation and position are set before the region, because a region edit rebuilds the
			// table.
			settings.setValueAt("mean", row(settings, "abaqus.editable.label.operation"), 1);
			settings.setValueAt("integration_point", row(settings, "abaqus.editable.label.position"), 1);
			// another region offers its sets
			settings.setValueAt("BEAM-1", row(settings, "abaqus.editable.label.region"), 1);
			settings.setValueAt("ALL", row(settings, "abaqus.editable.label.elementset"), 1);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		chooser.showSelectDialog();
		frame.dispose();
		// The chooser saves the introspection into the node's user data directory, with a
		// non-empty signature attribute.
		Element introspection = XMLUtils.read(new File(node.getUsrDataDir(), "introspection.xml")).getDocumentElement();
		assertFalse(introspection.getAttribute("signature").isEmpty());
		ABAQUSPort port = (ABAQUSPort) node.getPorts(3).iterator().next();
		// The bracket holds the values chosen above. The node set stays noselection because the
		// region edit reset it.
		assertEquals("Load;Frames;Frame 0;S;S11[mean;integration_point;-1;-1;-1;BEAM-1;noselection;ALL]", port.getFullText());
		helper = HostRuns.helper(node);
		// The run gives the mean S11 over ALL, (300 + 200 + 40) / 3 = 180.
		assertEquals(180.0, (Double) HostRuns.run(HostRuns.setUp(helper)).get(port.getName()), 1e-9);
	}
}
