/*
 * Checks that node elements in older formats are converted into ShNode objects when read through
 * the manager that the module's nodemanagers.list registers. The read helper wraps the given node
 * element in a geometry. That geometry also holds an input node with id 2 of type Double and an
 * output node with id 3 of type String, which the tests then find again as the node's ports.
 */
package it.velrotix.integration.sh.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;

import org.junit.jupiter.api.Test;

/** Reads old node elements through the manager that the module's descriptor registers. */
class ShNodeManagerTest
{
	/**
	 * The node under test comes first in the XML, so getNodes().get(0) returns it, given that the
	 * geometry keeps the order in which the nodes were read.
	 */
	private static ShNode read(String nodeXML) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(
			ShNodeManager.class.getResource("/it/velrotix/integration/sh/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.String'/></GEOMETRY>", null);
		return (ShNode) geometry.getNodes().get(0);
	}

	@Test
	void convertsVersion3ShellScriptNode() throws Exception
	{
		// The input variable that names node 9 has no such node in the geometry.
		ShNode node = read("<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='Script1' language='0'"
			+ " termination='0'><INPUTVAR varid='2' varname='A'/><OUTPUTVAR varid='3' varname='B'/>"
			+ "<INPUTVAR varid='9' varname='Gone'/></NODE>");
		assertEquals("Script1.env", node.getOutFileName());
		assertEquals(LineSeparator.DOS, node.getTermination());
		assertEquals("DESIGN_ID", node.getIdVar());
		// The ports are looked up by connector and linked node id: inputs on connector 1 and
		// outputs on connector 3.
		NamePort in = (NamePort) node.getPort(1, 2);
		NamePort out = (NamePort) node.getPort(3, 3);
		assertEquals("A", in.getName());
		// The data class comes from the linked node's datatype attribute, because INPUTVAR gives
		// only a name.
		assertEquals(Double.class, in.getDataClass());
		assertEquals("B", out.getName());
		assertEquals(String.class, out.getDataClass());
		// The variable bound to the missing node 9 is dropped, so no port is made for it.
		assertNull(node.getPort(1, 9));
		assertNull(node.toXMLElement().getAttribute("language"));
	}

	@Test
	void convertsNumericTerminationOfIntermediateV4Node() throws Exception
	{
		// Where termination 0 gave DOS in the test above, 1 must give UNIX.
		ShNode node = read("<NODE type='" + ShNode.class.getName() + "' id='1' name='Sh1' termination='1'/>");
		assertEquals(LineSeparator.UNIX, node.getTermination());
	}
}
