/*
 * Opens the Adams/View node editor through EditedNode and checks what the node holds afterwards. A
 * whenShown hook acts on each dialog once it appears. The first test fills the simulation rows of
 * the property table by their labels. It checks that naming a script file disables the time and
 * step rows, then clears the script and presses OK. The second test edits the node's custom driver
 * through the editor's driver action and later restores the default.
 */
package it.velrotix.integration.adamsview.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Adams/View editor as the host opens it, under Xvfb: the simulation settings saved by OK, the driver edited. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AdamsviewGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Each test gets a fresh EditedNode whose geometry comes from the module's descriptor and the
	 * temp folder, holding a new AdamsviewNode made from that geometry.
	 */
	private EditedNode<AdamsviewNode> edited()
	{
		return new EditedNode<>(AdamsviewNodeManager.class.getResource("/it/velrotix/integration/adamsview/nodemanagers.list"),
			dir.toFile(), geometry -> new AdamsviewNode(geometry, 0, 0, 0));
	}

	/** Types the text into the value cell of the row with that label. */
	private static void type(CategoryTable table, String label, String text)
	{
		// Every row whose column-0 label matches is set through the table model, not through a
		// cell editor. A label with no row changes nothing.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				table.getModel().setValueAt(text, row, 1);
			}
		}
	}

	private static boolean editable(CategoryTable table, String label)
	{
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				return table.getModel().isCellEditable(row, 1);
			}
		}
		// An absent label fails the test instead of counting as not editable.
		throw new AssertionError(label);
	}

	@Test
	void okSavesTheSimulationSettingsWhichASimulationScriptTurnsOff() throws Exception
	{
		EditedNode<AdamsviewNode> edited = edited();
		File script = Files.writeString(dir.resolve("sim.cmd"), "simulation single_run transient end_time = 1 number_of_steps = 10\n").toFile();
		// A one-element array, because the lambda can't assign a local variable, and the flag must
		// carry what the hook saw back to the test.
		boolean[] offWithScript = new boolean[1];
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			type(table, AdamsviewNodeManager.getString("adamsview.label.sim.time"), "duration 3.5");
			type(table, AdamsviewNodeManager.getString("adamsview.label.sim.step"), "step_size 0.25");
			type(table, AdamsviewNodeManager.getString("adamsview.label.sim.type"), "kinematic");
			type(table, AdamsviewNodeManager.getString("adamsview.label.sim.scriptfile"), script.getPath());
			offWithScript[0] = !editable(table, AdamsviewNodeManager.getString("adamsview.label.sim.time"))
				&& !editable(table, AdamsviewNodeManager.getString("adamsview.label.sim.step"));
			// Clearing the script again lets OK save the typed time, step and type, and leaves no
			// script file on the node.
			type(table, AdamsviewNodeManager.getString("adamsview.label.sim.scriptfile"), "");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertTrue(offWithScript[0]);
		AdamsviewNode node = edited.node;
		assertEquals("duration 3.5 step_size 0.25 kinematic", node.getSimTimeType() + " " + node.getSimTimeValue() + " "
			+ node.getSimStepType() + " " + node.getSimStepValue() + " " + node.getSimType());
		assertEquals(null, node.getSimScriptFile());
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefault() throws Exception
	{
		EditedNode<AdamsviewNode> edited = edited();
		File custom = edited.node.getCustomDriverFile();
		String title = AdamsviewNodeManager.getString("adamsview.label.driver.editor.title") + edited.node.getName();
		String action = AdamsviewNodeManager.getString("adamsview.label.edit.driver");
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("ADAMS_EXECUTABLE"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// The Default button is pressed the next time that dialog opens, and this must delete the
		// custom driver file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());
	}
}
