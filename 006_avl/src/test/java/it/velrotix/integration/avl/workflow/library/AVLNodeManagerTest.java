/*
 * Reads old AVL node XML through the module's node manager list and checks what the current node
 * looks like afterwards. read surrounds the given node, which must have id 1 and the name Old,
 * with an input T (id 2) and an output Phi (id 3). It joins them by edges on connectors 1 and 3.
 * The last test makes a node manager from that same list, asks which dropped files it accepts, and
 * imports one onto a canvas.
 */
package it.velrotix.integration.avl.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.avl.props.AVLPort;
import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A model dropped on the canvas; old AVL nodes read as the host reads them: a version 3 node's url and variations, a 4.1 node's name ports. */
class AVLNodeManagerTest
{
	/**
	 * A fresh directory for each test, passed to HostRuns.read.
	 */
	@TempDir
	Path dir;

	/**
	 * The edges run from connector 2 of T to connector 1 of the node, and from connector 3 of the
	 * node to connector 0 of Phi. Ports are therefore looked up as (1, 2) for input and (3, 3) for
	 * output.
	 */
	private AVLNode read(String node) throws Exception
	{
		return (AVLNode) HostRuns.read(AVLNodeManager.class.getResource("/it/velrotix/integration/avl/nodemanagers.list"),
			"<GEOMETRY>" + node
				+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='T' datatype='java.lang.Double' value='1'/>"
				+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Phi' datatype='java.lang.Double'/>"
				+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
				+ "</GEOMETRY>", dir.toFile()).getNodeFromName("Old");
	}

	@Test
	void version3NodeBecomesACurrentOneWithItsModelAndAVLPorts() throws Exception
	{
		// Uses the old type name and the url attribute with %20 in it. The input with varid 9
		// points at a node that is not in the geometry; the test checks only the ports for varids
		// 2 and 3.
		AVLNode node = read("<NODE type='it.velrotix.procint.workflow.AVLNode' id='1' name='Old' url='file:/w/my%20prj/excite/m.ex'>"
			+ "<variation_config/><input varid='2' parameter='torque'/><output varid='3' parameter='twist'/><input varid='9' parameter='gone'/></NODE>");
		// The %20 comes back as a space. Both sides are compared as File objects, so only the
		// decoded path has to match.
		assertEquals(new File("/w/my prj/excite/m.ex"), new File(node.getModelFile().getPath()));
		assertSame(AVLPort.class, node.getPort(1, 2).getClass());
		assertEquals("torque", ((AVLPort) node.getPort(1, 2)).getName());
		assertEquals("twist", ((AVLPort) node.getPort(3, 3)).getName());
	}

	@Test
	void namePortsOfA41NodeBecomeAVLPortsAndTheSettingsComeBack() throws Exception
	{
		// A node of the current type with specification 4.1 whose port is a NamePort. Reading it
		// turns the port into an AVLPort and keeps its charset and termination.
		AVLNode node = read("<NODE type='" + AVLNode.class.getName() + "' id='1' name='Old' model='/w/m.ex' specification='4.1'"
			+ " charset='UTF-8' termination='1'><PORT_MAPPING connector='1' nodeid='2'>"
			+ "<PORT classname='it.velrotix.workflow.NamePort' dataclassname='java.lang.Double' name='torque'/></PORT_MAPPING></NODE>");
		assertSame(AVLPort.class, node.getPort(1, 2).getClass());
		assertEquals("UTF-8", node.getCharset());
		// A stored termination of 1 reads back as UNIX.
		assertEquals("UNIX", node.getTermination().name());
	}

	@Test
	void aDroppedModelBecomesANode() throws Exception
	{
		// A geometry that knows only the node types in the AVL list.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(AVLNodeManager.class.getResource("/it/velrotix/integration/avl/nodemanagers.list"), null);
		AVLNodeManager manager = (AVLNodeManager) geometry.getNodeLibrary().getNodeManager(AVLNode.class);
		File file = new File("/w/prj/excite/m.ex");
		// Both an .ex model and a .bwf file are accepted, but an upper-case .EX is not, so the
		// extension check is case sensitive.
		assertTrue(manager.canImportFile(file));
		assertTrue(manager.canImportFile(new File("/w/cycle.bwf")));
		assertFalse(manager.canImportFile(new File("/w/m.EX")));
		// Importing at point (10, 20) creates a node whose model is the file's URI and adds it to
		// the geometry.
		AVLNode node = (AVLNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), node.getModelFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
