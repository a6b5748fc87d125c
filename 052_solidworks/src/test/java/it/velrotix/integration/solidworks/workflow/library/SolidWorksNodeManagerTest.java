/*
 * Checks that the node manager accepts part and assembly file names only by their lower-case
 * extension, and that importing an assembly onto a canvas puts a node for that file into the
 * canvas's geometry.
 */
package it.velrotix.integration.solidworks.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A SolidWorks part or assembly dropped on the workflow, as the host's canvas hands it to the manager. */
class SolidWorksNodeManagerTest
{
	@TempDir
	Path dir;

	@Test
	void aDroppedPartOrAssemblyBecomesANodeOnIt() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			SolidWorksNodeManager.class.getResource("/it/velrotix/integration/solidworks/nodemanagers.list"), dir.toFile());
		SolidWorksNodeManager manager = new SolidWorksNodeManager();
		File assembly = dir.resolve("gear.sldasm").toFile();
		assertTrue(manager.canImportFile(dir.resolve("bar.sldprt").toFile()) && manager.canImportFile(assembly));
		// The same name with its extension in upper case is refused, so the check is
		// case-sensitive.
		assertFalse(manager.canImportFile(dir.resolve("bar.SLDPRT").toFile()));
		SolidWorksNode node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(40, 60), assembly);
		// The node keeps the dropped file as a URI, so it is compared with assembly.toURI() and
		// not with the File itself.
		assertEquals(assembly.toURI(), node.getDocumentFile());
		// Finding the node by its own name in the geometry shows that the import added it to the
		// model the canvas was built on.
		assertEquals(node, geometry.getNodeFromName(node.getName()));
	}
}
