/*
 * Checks two ways the CATIA node manager yields nodes. One imports a dropped file onto a workflow
 * canvas. The other reads a geometry whose node has the older type name, which reading turns into
 * a CatiaNode with CATIA ports.
 */
package it.velrotix.integration.catia.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CATIA node manager's jobs: a dropped document, an old node read and converted. */
class CatiaNodeManagerTest
{
	/**
	 * The module's node manager descriptor, through which HostRuns loads the node types.
	 */
	private static final String DESCRIPTOR = "/it/velrotix/integration/catia/nodemanagers.list";

	@TempDir
	Path dir;

	@Test
	void aDroppedDocumentBecomesANodeOnIt() throws Exception
	{
		CatiaNodeManager manager = new CatiaNodeManager();
		// The extension check is case-sensitive: .CATProduct is accepted, .catpart is not.
		assertTrue(manager.canImportFile(new File("frame.CATProduct")));
		assertFalse(manager.canImportFile(new File("bracket.catpart")));
		DefaultWorkflowGeometry geometry = HostRuns.geometry(CatiaNodeManager.class.getResource(DESCRIPTOR), dir.toFile());
		File part = dir.resolve("bracket.CATPart").toFile();
		// The part file is never written, yet the import at point (5, 5) still adds a node on its
		// URI to the geometry.
		CatiaNode node = (CatiaNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), part);
		assertEquals(part.toURI(), node.getDocumentFile());
		assertTrue(geometry.getNodes().contains(node));
	}

	/** A version 3 node: its url is the document, its input and output tags and its plain ports become CATIA ports. */
	@Test
	void anOldNodeIsConvertedWhenRead() throws Exception
	{
		// The url attribute becomes the document. Each input or output tag becomes a port whose
		// varid names the node at the other end, and the output with varid 9 points at no node in
		// this geometry.
		CatiaNode node = (CatiaNode) HostRuns.read(CatiaNodeManager.class.getResource(DESCRIPTOR), "<GEOMETRY>"
			+ "<NODE type='it.velrotix.procint.workflow.CatiaNode' id='1' name='Old' url='file:/tmp/a%20b.CATPart'>"
			+ "<input parameter='Width' varid='2'/><output parameter='Weight' varid='3'/><output parameter='Lost' varid='9'/>"
			+ "<PORT_MAPPING connector='3' nodeid='4'><PORT classname='it.velrotix.workflow.NamePort' dataclassname='java.lang.Double' name='Section'/></PORT_MAPPING>"
			+ "</NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='W' datatype='java.lang.Double' value='5'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='M' datatype='java.lang.Double'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='4' name='A' datatype='java.lang.Double'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
			+ "<EDGE from='1' fromconnector='3' to='4' toconnector='0'/></GEOMETRY>", dir.toFile()).getNodeFromName("Old");
		// The %20 in the url is decoded to a space in the document's path.
		assertEquals(new File("/tmp/a b.CATPart"), new File(node.getDocumentFile()));
		// getPort takes the connector and the node id: input Width sits on connector 1 towards
		// node 2, and outputs sit on connector 3.
		assertEquals("Width", ((CatiaPort) node.getPort(1, 2)).getName());
		assertEquals("Weight", ((CatiaPort) node.getPort(3, 3)).getName());
		// The plain NamePort Section is read back as a CatiaPort.
		assertEquals("Section", ((CatiaPort) node.getPort(3, 4)).getName());
	}
}
