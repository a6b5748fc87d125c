/*
 * Loads the module's node managers and fetches the one registered for OctaveNode. It then imports
 * a script dropped on a canvas as a new node that holds that file's URI.
 */
package it.velrotix.integration.octave.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;

import org.junit.jupiter.api.Test;

/** Imports an Octave script into a workflow through the manager that the module's descriptor registers. */
class OctaveNodeManagerTest
{
	@Test
	void importsAnMFileAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			OctaveNodeManager.class.getResource("/it/velrotix/integration/octave/nodemanagers.list"), null);
		OctaveNodeManager manager = (OctaveNodeManager) geometry.getNodeLibrary().getNodeManager(OctaveNode.class);
		File file = new File("/data/model.m");
		assertTrue(manager.canImportFile(file));
		// As the assertions show, model.m is accepted and MODEL.M is not.
		assertFalse(manager.canImportFile(new File("/data/MODEL.M")));
		// The canvas wraps a model of the same geometry, so the imported node is added to it. The
		// file itself never has to exist.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((OctaveNode) node).getMFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
