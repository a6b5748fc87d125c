/*
 * Checks that the descriptor's node manager converts old node elements while a workflow is read. A
 * version 3 ScriptNode becomes a PythonNode: its variables turn into ports, its script file is
 * moved, and default variable names are filled in. A numeric termination turns into a
 * LineSeparator. read adds an input node X (id 2, Double) and an output node Y (id 3, String)
 * after the given element and returns the converted node.
 */
package it.velrotix.integration.python.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads old node elements through the manager that the module's descriptor registers. */
class PythonNodeManagerTest
{
	@TempDir
	Path dir;

	private PythonNode read(String nodeXML) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(
			PythonNodeManager.class.getResource("/it/velrotix/integration/python/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.String'/></GEOMETRY>", dir.toFile());
		// The node under test is the first in the geometry because its element is written first.
		return (PythonNode) geometry.getNodes().get(0);
	}

	@Test
	void convertsVersion3PythonScriptNodeAndMovesItsScript() throws Exception
	{
		// The old node kept its script under workflow/nodes/ with the node's name as the folder.
		File old = new File(dir.toFile(), "workflow/nodes/Script1/" + PythonNode.PYTHON_SCRIPTNAME);
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "Y = str(X)\n");
		// INPUTVAR and OUTPUTVAR refer to data nodes by varid. Nodes 2 and 3 exist, so they become
		// ports named A and B. varid 9 has no node, so it becomes no port.
		PythonNode node = read("<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='Script1' language='2'"
			+ " termination='0'><INPUTVAR varid='2' varname='A'/><OUTPUTVAR varid='3' varname='B'/>"
			+ "<INPUTVAR varid='9' varname='Gone'/></NODE>");
		// Termination 0 reads as DOS. The next test shows that 1 reads as UNIX.
		assertEquals(LineSeparator.DOS, node.getTermination());
		assertEquals("CWD", node.getCwdVar());
		assertEquals("EXIT_VALUE", node.getExitVar());
		// Input ports are on connector 1 and output ports on connector 3, each keyed by the id of
		// its data node.
		NamePort in = (NamePort) node.getPort(1, 2);
		NamePort out = (NamePort) node.getPort(3, 3);
		assertEquals("A", in.getName());
		// The data classes come from the data nodes' datatype, not from the variable elements.
		assertEquals(Double.class, in.getDataClass());
		assertEquals("B", out.getName());
		assertEquals(String.class, out.getDataClass());
		assertNull(node.getPort(1, 9));
		// The converted node no longer writes the old language attribute.
		assertNull(node.toXMLElement().getAttribute("language"));
		assertFalse(old.exists());
		// The script was moved, not copied: the old file is gone and its text is at the node's
		// script file.
		assertEquals("Y = str(X)\n", Files.readString(node.getUriHandler().resolve(node.getScriptFile()).toPath()));
	}

	@Test
	void convertsNumericTerminationOfIntermediateV4Node() throws Exception
	{
		PythonNode node = read("<NODE type='" + PythonNode.class.getName() + "' id='1' name='Python1' termination='1'/>");
		assertEquals(LineSeparator.UNIX, node.getTermination());
	}
}
