/*
 * Opens the SFE node's configuration editor on nodes built by SFEJobTest.read or EditedNode and
 * drives its dialogs. Each test registers with whenShown what to do when a dialog with a given
 * title appears, sometimes nesting one registration inside another, and then opens the editor.
 * closeWhenDone closes the introspection log dialog. OK clicks are queued with invokeLater so they
 * run after the handling of the current click. After the editor returns, the test checks the node,
 * its ports, its introspection file and the nodes added to the geometry.
 */
package it.velrotix.integration.sfe.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.sfe.job.SFEJobTest;
import it.velrotix.integration.sfe.proprs.SFEDataInputConnectorEditor;
import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.TransVarNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SFE editor as the host opens it, under Xvfb: a design variable of the .info file picked in the chooser, saved by OK. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SFEGNodeEditorTest
{
	/**
	 * Each test gets its own model files and user data here.
	 */
	@TempDir
	Path dir;

	@Test
	void okSavesTheVariablePickedInTheChooser() throws Exception
	{
		// A node with one input mapped to thickness, which the chooser below changes to width.
		SFENode node = SFEJobTest.read(dir, "car SET thickness.1 (1.5)\n", new String[] { "thickness", "1" });
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// A one-element array lets the lambda pass the row count out, since it cannot assign a
		// local.
		int[] listed = new int[1];
		whenShown(editor.getTitle(), dialog -> {
			// the search button of the input's cell (below its category row) opens the chooser on the .info file's variables
			CategoryTable inputs = find(find(dialog, SFEDataInputConnectorEditor.class, null), CategoryTable.class, null);
			// Row 0 is the category row, so row 1, column 1 is the input's value cell, and editing
			// it shows the search button.
			inputs.editCellAt(1, 1);
			// The search button is the one without text.
			JButton search = findWhere((Container) inputs.getEditorComponent(), JButton.class, b -> b.getText() == null || b.getText().isEmpty());
			// Registered before the click, the chooser is recognised by a title ending with the
			// .info file name.
			whenShown(d -> d.getTitle() != null && d.getTitle().endsWith("car.info"), chooser -> {
				JTable parameters = find(chooser, JTable.class, null);
				listed[0] = parameters.getRowCount();
				// Selecting the width row means OK on the chooser sets the input to that variable.
				for (int row = 0; row < listed[0]; row++)
				{
					if ("width".equals(parameters.getValueAt(row, 0)))
					{
						parameters.setRowSelectionInterval(row, row);
					}
				}
				find(chooser, JButton.class, SwingUtils.OK_LABEL).doClick();
				// The editor's OK is queued to run after the chooser's OK has been handled.
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			// Set before the click, because the search runs the introspection, which shows the log
			// dialog.
			closeWhenDone(SFENodeManager.getString("sfe.intro.label.log"));
			search.doClick();
		});
		// The editor needs a GNode on a model of the node's geometry, and true means it closed
		// with OK.
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(node.getWorkflowGeometry()))));
		// One row for each of the three lines of car.info.
		assertEquals(3, listed[0]);
		// Port 2 of connector 1 now carries the name width.
		assertEquals("width", ((NamePort) node.getPort(1, 2)).getName());
		// each variable of the introspection has its own id, its place in the .info file
		String intro = Files.readString(node.getUsrDataDir().toPath().resolve("introspection.xml"), StandardCharsets.UTF_16);
		// (?s) lets .* cross lines, and each single dot matches the quote character around the
		// attribute value.
		assertTrue(intro.matches("(?s).*name=.thickness.*") && intro.matches("(?s).*id=.2.*"), intro);
	}

	@Test
	void buildWorkflowAddsAnInputForEachVariableAndATransferForADiscreteOne() throws Exception
	{
		// No inputs, so the node starts without mapped ports and the build adds them.
		SFENode node = SFEJobTest.read(dir, "car SET thickness.1 (1.5)\n");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		whenShown(editor.getTitle(), dialog -> {
			closeWhenDone(SFENodeManager.getString("sfe.intro.label.log"));
			// The build runs the introspection, so its log dialog is closed by closeWhenDone.
			find(dialog, JButton.class, SFENodeManager.getString("sfe.label.workflow.build")).doClick();
			SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		});
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(node.getWorkflowGeometry()))));
		InputNode thickness = (InputNode) node.getWorkflowGeometry().getNodeFromName("thickness");
		// The bounds come from the thickness line of car.info.
		assertEquals(0.8, thickness.getLowerBound());
		assertEquals(2.5, thickness.getUpperBound());
		// The three levels 1, 2, 3 of material give its index input an upper bound of 2.0, and a
		// TransVarNode turns the index into the level with vect.
		InputNode index = (InputNode) node.getWorkflowGeometry().getNodeFromName("INDEX_material");
		assertEquals(2.0, index.getUpperBound());
		assertEquals("vect([1,2,3],INDEX_material)", ((TransVarNode) node.getWorkflowGeometry().getNodeFromName("material")).getExpression());
		// One port on connector 1 for each of the three variables.
		assertEquals(3, node.getPorts(1).size());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefaultAndEditConShowsTheModel() throws Exception
	{
		EditedNode<SFENode> edited = new EditedNode<>(SFENodeManager.class.getResource("/it/velrotix/integration/sfe/nodemanagers.list"),
			dir.toFile(), geometry -> new SFENode(geometry, 0, 0, 0));
		// Files.writeString returns the path, which becomes the model File.
		File model = Files.writeString(dir.resolve("car.SFECmod"), "car body\n").toFile();
		edited.node.setModelFile(model);
		// The custom driver's path is taken first, so the test can check it is gone after Default.
		File custom = edited.node.getCustomDriverFile();
		String title = SFENodeManager.getString("sfe.label.driver.editor.title") + edited.node.getName();
		String action = SFENodeManager.getString("sfe.label.edit.driver");
		// The text editDriver returns must mention SFE_CONCEPT_EXE, and afterwards the custom file
		// must hold exactly the typed script.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("SFE_CONCEPT_EXE"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// Default in the driver editor removes the custom driver file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());

		// the stand-in sfe.sh shows the model in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals("car body\n", shownInVisual(() -> edited.perform(edited.action(SFENodeManager.getString("sfe.label.edit.con")))));
	}
}
