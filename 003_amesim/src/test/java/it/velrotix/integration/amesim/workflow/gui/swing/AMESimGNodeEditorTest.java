/*
 * Drives the AMESim node's configuration dialog and its menu actions the way the host calls them,
 * with every click made from callbacks that EditorDialogs runs when a window with a given title
 * appears. The first test edits the timeout row, opens the parameter chooser from an input cell,
 * picks a row, then presses OK in both dialogs, and checks the results on the node. The second
 * test writes a custom driver through the driver editor, removes it with Default, and then opens
 * the model.
 */
package it.velrotix.integration.amesim.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.amesim.job.AMESimJobTest;
import it.velrotix.integration.amesim.props.AMESimDataInputConnectorEditor;
import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The AMESim editor as the host opens it, under Xvfb: its settings, a parameter picked in the chooser, the driver and model actions. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AMESimGNodeEditorTest
{
	/**
	 * Fresh folder per test: it holds the model, the node's files and any custom driver, so tests
	 * never share state.
	 */
	@TempDir
	Path dir;

	/**
	 * Localized label from the AMESim manager's resources; dialogs and table rows are found by
	 * these texts, so the tests follow the resource file.
	 */
	private static String label(String key)
	{
		return AMESimNodeManager.getString(key);
	}

	@Test
	void okSavesTheSettingsAndTheParameterPickedInTheChooser() throws Exception
	{
		AMESimNode node = AMESimJobTest.read(dir, "", new String[][] { { "speed", "1" } }, "flow");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// One-element array so the chooser callback can record its row count; the value is checked
		// only after showEditorDialog returns.
		int[] listed = new int[1];
		// Registered before showEditorDialog is called, so the callback is ready when the editor
		// dialog appears.
		whenShown(editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Every row is scanned, so the value goes to whichever row carries the timeout label;
			// if no row matches, the check on getTimeout below fails.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (label("amesim.label.timeout").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("30", row, 1);
				}
			}
			// the search button of the input's parameter cell (below its category row) opens the chooser on the model's parameters
			CategoryTable inputs = find(find(dialog, AMESimDataInputConnectorEditor.class, null), CategoryTable.class, null);
			// Row 1 is the parameter cell below the category row; editing it builds the editor
			// component that holds the search button.
			inputs.editCellAt(1, 1);
			// The search button is told apart from the other buttons in the cell editor by its
			// empty text.
			JButton search = findWhere((Container) inputs.getEditorComponent(), JButton.class, b -> b.getText().isEmpty());
			// The chooser's title is the input-title pattern filled with the model's file name,
			// "pump.ame".
			whenShown(String.format(label("amesim.paramchooser.title.input"), "pump.ame"), chooser -> {
				JTable parameters = find(chooser, JTable.class, null);
				listed[0] = parameters.getRowCount();
				// Selects the second of the two listed parameters; the assertion on port (1, 2)
				// below expects it to be "diameter".
				parameters.setRowSelectionInterval(1, 1);
				find(chooser, JButton.class, SwingUtils.OK_LABEL).doClick();
				// The editor's OK is queued with invokeLater, so it runs after the chooser's OK
				// click has been handled.
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			// Clicked last, once the chooser callback is registered, because this click opens the
			// chooser.
			search.doClick();
		});
		// The GNode wraps the node in a model built from its own geometry; true means the dialog
		// was closed with OK.
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(node.getWorkflowGeometry()))));
		assertEquals(2, listed[0]);
		assertEquals("diameter", ((NamePort) node.getPort(1, 2)).getName());
		assertEquals(30, node.getTimeout());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefaultAndEditModelShowsTheModel() throws Exception
	{
		// The edited node is built from the module's descriptor with a factory that places a new
		// node in the given geometry.
		EditedNode<AMESimNode> edited = new EditedNode<>(AMESimNodeManager.class.getResource("/it/velrotix/integration/amesim/nodemanagers.list"),
			dir.toFile(), geometry -> new AMESimNode(geometry, 0, 0, 0));
		File model = Files.writeString(dir.resolve("pump.ame"), AMESimJobTest.MODEL).toFile();
		edited.node.setModel(model);
		// Fetched before any edit, so the same path can be checked once the driver is written and
		// again once it is removed.
		File custom = edited.node.getCustomDriverFile();
		String title = label("amesim.label.driver.editor.title") + edited.node.getName();
		String action = label("amesim.label.edit.driver");
		// The text returned by editDriver must mention AMEPilot, and the new script must then be
		// saved verbatim to the custom file.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("AMEPilot"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// On the second opening of the driver editor, Default is pressed, and the custom driver
		// file must be deleted.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());

		// the stand-in AMESim shows the model in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals(AMESimJobTest.MODEL, shownInVisual(() -> edited.perform(edited.action(label("amesim.label.edit.model")))));
	}
}
