/*
 * Checks which model files the SimulationX manager accepts for import, and that importing one adds
 * a node for it to the workflow. The manager is taken from the node library of an empty geometry
 * loaded from the module's nodemanagers.list.
 */
package it.velrotix.integration.simulationx.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;

import org.junit.jupiter.api.Test;

/** Imports SimulationX models into a workflow through the manager that the module's descriptor registers. */
class SimulationXNodeManagerTest
{
	@Test
	void importsAModelAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			SimulationXNodeManager.class.getResource("/it/velrotix/integration/simulationx/nodemanagers.list"), null);
		SimulationXNodeManager manager = (SimulationXNodeManager) geometry.getNodeLibrary().getNodeManager(SimulationXNode.class);
		File file = new File("/data/drive.isx");
		// Both .ism and .mo files are accepted.
		assertTrue(manager.canImportFile(new File("/data/drive.ism")) && manager.canImportFile(new File("/data/drive.mo")));
		// The upper-case .ISX is refused, so the extension check is case-sensitive.
		assertFalse(manager.canImportFile(new File("/data/DRIVE.ISX")));
		// The canvas wraps a model of the same geometry, so the imported node lands in geometry,
		// placed at point 10,20.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		// The node's model file is the file's URI.
		assertEquals(file.toURI(), ((SimulationXNode) node).getModelFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
