/*
 * Builds a workflow geometry from the module's nodemanagers.list through HostRuns and fetches the
 * manager it registers for MPINode. JUnit makes a new instance for each test, so both field
 * initialisers run again and every test works on a fresh geometry. One test imports a dropped
 * project file at a canvas point. The other parses hand-written workflow XML and checks which port
 * mappings and edges survive reading the MPI node.
 */
package it.velrotix.integration.mpi.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;

/** Drops a Moldflow project on a workflow and reads an old node, through the manager that the module's descriptor registers. */
class MPINodeManagerTest
{
	private final DefaultWorkflowGeometry geometry = HostRuns.geometry(
		MPINodeManager.class.getResource("/it/velrotix/integration/mpi/nodemanagers.list"), null);
	private final MPINodeManager manager = (MPINodeManager) geometry.getNodeLibrary().getNodeManager(MPINode.class);

	@Test
	void aDroppedProjectBecomesANewNode() throws Exception
	{
		// The file is never created, so the import is decided and carried out from the File object
		// alone.
		File project = new File("/data/cover.mpi");
		assertTrue(manager.canImportFile(project));
		// The canvas wraps a model of the same geometry, which is why the imported node shows up
		// in geometry.getNodes().
		MPINode node = (MPINode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), project);
		assertEquals(project.toURI(), node.getProjectFile());
		assertTrue(geometry.getNodes().contains(node));
	}

	@Test
	void readingANodeDropsItsPortsWithoutPathAndTheEdgesFromAVersion44MatrixNode() throws Exception
	{
		// The template stops inside the name attribute, so each use supplies the port name and its
		// remaining attributes.
		String port = "<PORT classname=\"it.velrotix.integration.mpi.props.MPIPort\" dataclassname=\"java.lang.Double\" name=\"";
		XMLElement xml = new XMLElement();
		xml.parseString("<GEOMETRY><NODE type=\"it.velrotix.procint.workflow.MatrixNode\" id=\"1\" name=\"Matrix1\"/>"
			+ "<NODE type=\"" + MPINode.class.getName() + "\" id=\"2\" name=\"MPI1\" project=\"cover.mpi\" study=\"Cover\">"
			+ "<PORT_MAPPING connector=\"1\" nodeid=\"3\">" + port + "old\" id=\"10100:10201:1:1:1\"/></PORT_MAPPING>"
			+ "<PORT_MAPPING connector=\"1\" nodeid=\"4\">" + port + "melt\" id=\"10100:10200:1:1:1\" path=\"fill:/tset:10100/tcod:10100:10200:1:1:1\"/></PORT_MAPPING>"
			+ "</NODE><EDGE from=\"1\" fromconnector=\"1.3\" to=\"2\" toconnector=\"2.1\"/><EDGE from=\"4\" fromconnector=\"4.2\" to=\"2\" toconnector=\"2.1\"/></GEOMETRY>");
		// Index 1 is the MPI node. Index 0 is the matrix node that the first EDGE comes from.
		MPINode node = (MPINode) manager.readNode(new XMLGeometry(xml), geometry, xml.getChildrenByTagName("NODE").get(1));
		// Reading the node edits the parsed XML itself: the EDGE from the matrix node (id 1) is
		// removed, and the one from node 4 remains.
		assertEquals(1, xml.getChildrenByTagName("EDGE").size());
		assertEquals("4", xml.getChildrenByTagName("EDGE").get(0).getStringAttribute("from"));
		// The mapping to node 3 has no path attribute and is dropped. The mapping to node 4
		// carries a path and keeps its port on connector 1.
		assertNull(node.getPort(1, 3));
		assertNotNull(node.getPort(1, 4));
	}
}
