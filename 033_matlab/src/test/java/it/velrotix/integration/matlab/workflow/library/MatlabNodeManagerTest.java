/*
 * Checks the MATLAB node manager as HostRuns loads it from the module's descriptor list. Importing
 * an .m file creates a node with the file's URI and adds that node to the geometry. Reading an XML
 * workflow with the legacy procint node type maps the node's url and its variable elements onto
 * ports that are tied to the linked input and output nodes.
 */
package it.velrotix.integration.matlab.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** Imports a MATLAB script and reads an old node through the manager that the module's descriptor registers. */
class MatlabNodeManagerTest
{
	/**
	 * getResource returns null if the descriptor is not on the test classpath.
	 */
	private static final URL DESCRIPTOR = MatlabNodeManager.class.getResource("/it/velrotix/integration/matlab/nodemanagers.list");

	@Test
	void importsAnMFileAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(DESCRIPTOR, null);
		// The manager is looked up by node class in the geometry's library and then cast, so a
		// different manager registered for MatlabNode would fail with ClassCastException.
		MatlabNodeManager manager = (MatlabNodeManager) geometry.getNodeLibrary().getNodeManager(MatlabNode.class);
		File file = new File("/data/model.m");
		// Only .m and not .mat is accepted; neither file exists, so the check cannot depend on the
		// file's contents.
		assertTrue(manager.canImportFile(file));
		assertFalse(manager.canImportFile(new File("/data/model.mat")));
		// The node is placed at canvas point (10, 20), and it must be added to the geometry as
		// well as returned.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((MatlabNode) node).getMFile());
		assertTrue(geometry.getNodes().contains(node));
		// the preferences that the manager shares hold every property they hand out
		assertEquals(1, MatlabNodeManager.getNodePreferences().getMatlabMaxReuseCount());
	}

	@Test
	void readsAVersion3NodeWithItsUrlAndVariables() throws Exception
	{
		// The url attribute is percent-encoded, so %20 becomes the space in "my model.m". Input
		// variable 9 names a node that the geometry lacks.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY>"
			+ "<NODE type=\"it.velrotix.procint.workflow.MatlabNode\" id=\"1\" name=\"Old\" url=\"file:/work/my%20model.m\">"
			+ "<INPUTVAR varid=\"2\" varname=\"x\"/><INPUTVAR varid=\"9\" varname=\"gone\"/><OUTPUTVAR varid=\"3\" varname=\"y\"/></NODE>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"X\" datatype=\"[D\" value=\"1 2\"/>"
			+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"3\" name=\"Y\" datatype=\"java.lang.String\"/>"
			+ "</GEOMETRY>", null);
		MatlabNode node = (MatlabNode) geometry.getNodeFromName("Old");
		assertEquals(new File("/work/my model.m").toURI(), node.getMFile());
		// A port is found by its connector and the id of the node at the other end: connector 1
		// for inputs and 3 for outputs. The data class comes from the linked node's datatype, and
		// "[D" gives double[].
		NamePort input = (NamePort) node.getPort(1, geometry.getNodeFromName("X").getIdObj());
		assertEquals("x", input.getName());
		assertEquals(double[].class, input.getDataClass());
		NamePort output = (NamePort) node.getPort(3, geometry.getNodeFromName("Y").getIdObj());
		assertEquals("y", output.getName());
		assertEquals(String.class, output.getDataClass());
		// The variable that points at the absent node 9 yields no port.
		assertNull(node.getPort(1, 9));
	}
}
