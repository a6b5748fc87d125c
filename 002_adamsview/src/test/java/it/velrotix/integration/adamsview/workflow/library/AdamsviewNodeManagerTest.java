/*
 * Builds a workflow geometry from the module's nodemanagers.list and fetches the manager
 * registered for AdamsviewNode. It then checks which file names that manager accepts for import
 * and drops one at (10, 20). The dropped node must carry the file's URI as its model and must be
 * among the geometry's nodes.
 */
package it.velrotix.integration.adamsview.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;

import org.junit.jupiter.api.Test;

/** Drops an Adams/View model on a workflow through the manager that the module's descriptor registers. */
class AdamsviewNodeManagerTest
{
	@Test
	void aDroppedModelBecomesANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			AdamsviewNodeManager.class.getResource("/it/velrotix/integration/adamsview/nodemanagers.list"), null);
		// The cast fails unless the descriptor maps AdamsviewNode to an AdamsviewNodeManager.
		AdamsviewNodeManager manager = (AdamsviewNodeManager) geometry.getNodeLibrary().getNodeManager(AdamsviewNode.class);
		File file = new File("/data/car.bin");
		assertTrue(manager.canImportFile(file) && manager.canImportFile(new File("/data/car.cmd")));
		// The extension check must be case-sensitive: .cmd is accepted and .CMD is not.
		assertFalse(manager.canImportFile(new File("/data/car.CMD")));
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((AdamsviewNode) node).getModelFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
