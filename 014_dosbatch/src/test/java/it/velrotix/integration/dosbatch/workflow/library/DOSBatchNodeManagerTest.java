/*
 * Checks that reading workflows through the DOS batch manager converts old node elements into a
 * DOSBatchNode. read appends an input node 2 (X, Double, value 1) and an output node 3 (Y, String)
 * after the given node element. It reads the geometry with the temp directory as the workflow root
 * and returns the first node, so the node under test must come first. The tests cover converting a
 * version 3 ScriptNode, refusing a non-batch script language, falling back on an unknown
 * termination code and reporting a bad charset.
 */
package it.velrotix.integration.dosbatch.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads old node elements through the manager that the module's descriptor registers. */
class DOSBatchNodeManagerTest
{
	/**
	 * Workflow root for each test; the old script under workflow/nodes/Script1 is placed inside
	 * it.
	 */
	@TempDir
	Path dir;

	private DOSBatchNode read(String nodeXML) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(
			DOSBatchNodeManager.class.getResource("/it/velrotix/integration/dosbatch/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.String'/></GEOMETRY>",
			dir.toFile());
		return (DOSBatchNode) geometry.getNodes().get(0);
	}

	@Test
	void convertsVersion3BatchScriptNodeAndMovesItsOldScript() throws Exception
	{
		// A version 3 node keeps its script under workflow/nodes/<node name>, so one is written
		// there for the conversion to move.
		File old = dir.resolve("workflow/nodes/Script1/" + DOSBatchNode.DOSBATCH_SCRIPT_NAME).toFile();
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "echo old\r\n");
		// language='1' is the batch language and termination='1' is the old numeric code for UNIX.
		// Variable 9 refers to no node in the geometry.
		DOSBatchNode node = read("<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='Script1' language='1'"
			+ " termination='1'><INPUTVAR varid='2' varname='A'/><OUTPUTVAR varid='3' varname='B'/>"
			+ "<INPUTVAR varid='9' varname='Gone'/></NODE>");
		assertEquals("Script1.env", node.getOutFileName());
		assertEquals(LineSeparator.UNIX, node.getTermination());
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
		// The script's text is found at the node's script file and the old file is gone, so it was
		// moved.
		assertEquals("echo old\r\n", Files.readString(node.getUriHandler().resolve(node.getScriptFile()).toPath()));
		assertFalse(old.exists());
	}

	@Test
	void readsOnlyScriptNodesOfTheBatchLanguageAndFixesNumericTermination() throws Exception
	{
		XMLElement shell = new XMLElement();
		shell.parseString("<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='S' language='0'/>");
		// language 0 is not the batch language, so the manager does not claim this element.
		assertFalse(new DOSBatchNodeManager().canReadNode(null, shell));
		// 7 is no known termination code, so the node falls back to platform dependent.
		DOSBatchNode node = read("<NODE type='" + DOSBatchNode.class.getName() + "' id='1' name='DOS1' termination='7'/>");
		assertEquals(LineSeparator.PLATFORM_DEPENDENT, node.getTermination());
	}

	@Test
	void aMalformedCharsetReadFromTheWorkflowIsAValidationErrorNotACrash() throws Exception
	{
		// The bad charset name is kept on read and reported only by validate, prefixed with the
		// node name and followed by the name itself.
		DOSBatchNode node = read("<NODE type='" + DOSBatchNode.class.getName() + "' id='1' name='DOS1' charset='bad name'/>");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertTrue(validator.getErrors().contains("DOS1: " + DOSBatchNodeManager.getString("dosbatch.error.illegal.charset") + ": bad name"), validator.getErrors().toString());
	}
}
