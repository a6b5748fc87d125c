/*
 * Checks that reading a workflow through the Cygwin manager turns old node elements into a
 * CygwinNode. Each test passes only its node element to read, which appends an input node 2 (X,
 * Double, value 1) and an output node 3 (Y, String). It then reads the geometry with the temp
 * directory as the workflow root. The node under test is placed first, so the first node of the
 * geometry is the Cygwin node.
 */
package it.velrotix.integration.cygwin.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads old node elements through the manager that the module's descriptor registers, the host reporting Windows. */
class CygwinNodeManagerTest
{
	/**
	 * This is the workflow root for each test, so old script paths such as workflow/nodes/Script1
	 * are resolved under it.
	 */
	@TempDir
	Path dir;

	private CygwinNode read(String nodeXML) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(
			CygwinNodeManager.class.getResource("/it/velrotix/integration/cygwin/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.String'/></GEOMETRY>",
			dir.toFile());
		return (CygwinNode) geometry.getNodes().get(0);
	}

	@Test
	void convertsVersion3ShellScriptNodeMovingItsScript() throws Exception
	{
		// A version 3 node keeps its script under workflow/nodes/<node name>, so one is written
		// there for the conversion to move.
		File old = dir.resolve("workflow/nodes/Script1/" + CygwinNode.CYGWIN_SCRIPT_NAME).toFile();
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "echo old\n");
		// language='0' is a shell ScriptNode and termination='0' is the old numeric code for DOS.
		// Variable 9 refers to no node in the geometry.
		CygwinNode node = read("<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='Script1' language='0'"
			+ " termination='0'><INPUTVAR varid='2' varname='A'/><OUTPUTVAR varid='3' varname='B'/>"
			+ "<INPUTVAR varid='9' varname='Gone'/></NODE>");
		assertEquals("Script1.env", node.getOutFileName());
		assertEquals(LineSeparator.DOS, node.getTermination());
		assertEquals("VELROTIX_USER", node.getUserVar());
		// In getPort the first argument is the connector, 1 for inputs and 3 for outputs, and the
		// second is the id of the data node.
		NamePort in = (NamePort) node.getPort(1, 2);
		NamePort out = (NamePort) node.getPort(3, 3);
		assertEquals("A", in.getName());
		assertEquals(Double.class, in.getDataClass());
		assertEquals("B", out.getName());
		assertEquals(String.class, out.getDataClass());
		// The variable whose node is absent gets no port.
		assertNull(node.getPort(1, 9));
		// The old language attribute is not written back.
		assertNull(node.toXMLElement().getAttribute("language"));
		// The script is moved, not copied: the old file is gone and its text is found where the
		// node's script file resolves.
		assertFalse(old.exists());
		assertEquals("echo old\n", Files.readString(node.getUriHandler().resolve(node.getScriptFile()).toPath()));
	}

	@Test
	void convertsNumericTerminationOfIntermediateV4Node() throws Exception
	{
		// On a node already of the Cygwin type, the numeric termination 1 still maps to UNIX.
		CygwinNode node = read("<NODE type='" + CygwinNode.class.getName() + "' id='1' name='Cygwin1' termination='1'/>");
		assertEquals(LineSeparator.UNIX, node.getTermination());
	}

	@Test
	void aMalformedCharsetReadFromTheWorkflowIsAValidationErrorNotACrash() throws Exception
	{
		// The bad charset name is kept on read and reported only by validate, with the node name
		// and the name itself in the message.
		CygwinNode node = read("<NODE type='" + CygwinNode.class.getName() + "' id='1' name='Cygwin1' charset='bad name'/>");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertTrue(validator.getErrors().contains("Cygwin1: " + CygwinNodeManager.getString("cygwin.error.illegal.charset") + ": bad name"), validator.getErrors().toString());
	}
}
