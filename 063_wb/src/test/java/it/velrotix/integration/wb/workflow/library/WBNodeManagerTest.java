/*
 * Checks the Workbench node manager found through the module's registration list. It must accept a
 * .wbpj file and refuse a .py one. Importing the project at a canvas point must yield a WBNode
 * whose project file is that file's URI and which has been added to the geometry.
 */
package it.velrotix.integration.wb.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;

import org.junit.jupiter.api.Test;

/** Imports a Workbench project into a workflow through the manager that the module's descriptor registers. */
class WBNodeManagerTest
{
	@Test
	void importsAProjectAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			WBNodeManager.class.getResource("/it/velrotix/integration/wb/nodemanagers.list"), null);
		// The library is looked up by node class, so the cast holds only if the list registers
		// WBNodeManager for WBNode.
		WBNodeManager manager = (WBNodeManager) geometry.getNodeLibrary().getNodeManager(WBNode.class);
		File file = new File("/data/beam.wbpj");
		assertTrue(manager.canImportFile(file));
		assertFalse(manager.canImportFile(new File("/data/beam.py")));
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((WBNode) node).getProjectFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
