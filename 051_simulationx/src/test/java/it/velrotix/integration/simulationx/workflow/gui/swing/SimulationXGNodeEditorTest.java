/*
 * Opens the SimulationX node editor on a node built by SimulationXIntegrationTest.read. One test
 * checks that OK stores a simulation type chosen in the settings table; the other checks that the
 * edit-document action shows the model. whenShown registers the dialog handler before showDialog
 * blocks, so the handler can press OK. The class-level Timeout runs each test on its own thread
 * and fails it after 60 seconds.
 */
package it.velrotix.integration.simulationx.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.simulationx.remote.SimulationXIntegrationTest;
import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SimulationX editor as the host opens it, under Xvfb, the stand-in host reporting Windows and its registry (the
 * module's test registry) naming the stand-in SimulationX.exe.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SimulationXGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheSimulationTypeChosen() throws Exception
	{
		SimulationXNode node = SimulationXIntegrationTest.read(dir, "");
		EditedNode<SimulationXNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Expanding every category first means getRowCount also counts rows hidden under
			// collapsed categories.
			settings.expandAll();
			for (int row = 0; row < settings.getRowCount(); row++)
				if (SimulationXNodeManager.getString("simulationx.prefs.adv.label.simtype").equals(settings.getValueAt(row, 0)))
					settings.setValueAt("2", row, 1);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The chosen "2" must be saved as SIMTYPE_EQUI_TRANSIENT; an absent attribute would read
		// as 0.
		assertEquals(SimulationXNode.SIMTYPE_EQUI_TRANSIENT, node.toXMLElement().getIntAttribute("simtype", 0));
	}

	@Test
	void editModelOpensTheModelInSimulationX() throws Exception
	{
		SimulationXNode node = SimulationXIntegrationTest.read(dir, "");
		EditedNode<SimulationXNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		try
		{
			edited.perform(edited.action(SimulationXNodeManager.getString("simulationx.label.edit.document")));
			Path shown = dir.resolve("drive.isx.shown");
			// The model is shown asynchronously, so this polls up to 200 times 50 ms, ten seconds
			// in all. If the file never appears, readString throws NoSuchFileException.
			for (int wait = 0; wait < 200 && !Files.exists(shown); wait++)
				Thread.sleep(50);
			assertEquals(Files.readString(dir.resolve("drive.isx")), Files.readString(shown));
		}
		finally
		{
			// the executable found in the registry is kept in the preferences: forget it
			Preferences.userNodeForPackage(SimulationXNodeManager.getNodePreferences().getClass()).remove("simulationx.exe");
		}
	}
}
