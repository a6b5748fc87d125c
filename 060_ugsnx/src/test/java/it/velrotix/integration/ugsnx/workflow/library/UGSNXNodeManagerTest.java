/*
 * Checks the NX node manager as the host uses it, through the module's nodemanagers.list. The
 * first test reads a version 3 geometry whose NX node has two inputs and one output, plus data
 * nodes and edges for only two of them. It then checks the decoded part path, the rebuilt
 * UGSNXPort instances and that the empty introspection elements are not written back. The second
 * test takes the manager from a geometry's node library, checks which file extensions it accepts
 * and imports a dropped part onto a canvas.
 */
package it.velrotix.integration.ugsnx.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A version 3 NX node read as the host reads it; a part or simulation dropped on the canvas. */
class UGSNXNodeManagerTest
{
	@TempDir
	Path dir;

	@Test
	void version3NodeGetsItsPartAndUGSNXPortsWithoutItsIntrospection() throws Exception
	{
		// Input varid 9 ("gone") has no data node and no edge, unlike varids 2 and 3.
		UGSNXNode node = (UGSNXNode) HostRuns.read(UGSNXNodeManager.class.getResource("/it/velrotix/integration/ugsnx/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + UGSNXNode.class.getName() + "' id='1' name='Old' url='file:/w/my%20part.prt'>"
				+ "<xmlinputintro/><xmloutputintro/><input varid='2' parameter='a' fulltreepath='NX/m/'/>"
				+ "<output varid='3' parameter='s' fulltreepath='NX/m/'/><input varid='9' parameter='gone' fulltreepath='NX/m/'/></NODE>"
				+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='A' datatype='java.lang.Double' value='1'/>"
				+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='S' datatype='java.lang.Double'/>"
				+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
				+ "</GEOMETRY>", dir.toFile()).getNodeFromName("Old");
		// The url attribute holds "%20", so the decoded path must contain a plain space. Comparing
		// File objects keeps the check independent of the path separator.
		assertEquals(new File("/w/my part.prt"), new File(node.getPartFile().getPath()));
		assertSame(UGSNXPort.class, node.getPort(1, 2).getClass());
		assertEquals("a", ((UGSNXPort) node.getPort(1, 2)).getParameterName());
		// The port name joins the fulltreepath "NX/m/" with the parameter "s".
		assertEquals("NX/m/s", ((UGSNXPort) node.getPort(3, 3)).getName());
		// With no node or edge behind varid 9, the reader drops that port.
		assertNull(node.getPort(1, 9));
		// The empty xmlinputintro element read in is not written back out.
		assertNull(node.toXMLElement().getChildByTagName("xmlinputintro"));
	}

	@Test
	void aDroppedPartOrSimulationBecomesANode() throws Exception
	{
		// A null folder is passed here because no node files are written in this test.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(UGSNXNodeManager.class.getResource("/it/velrotix/integration/ugsnx/nodemanagers.list"), null);
		UGSNXNodeManager manager = (UGSNXNodeManager) geometry.getNodeLibrary().getNodeManager(UGSNXNode.class);
		assertTrue(manager.canImportFile(new File("/w/plate.sim")));
		assertFalse(manager.canImportFile(new File("/w/plate.fem")));
		File file = new File("/w/m.prt");
		assertTrue(manager.canImportFile(file));
		// The node is dropped at (10, 20) on a canvas over a model of the same geometry, so the
		// import adds it to that geometry.
		UGSNXNode node = (UGSNXNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), node.getPartFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
