/*
 * Builds one-node workflows around a VBScript or JScript node, runs them as host jobs and checks
 * their outputs, exit status, logs and error messages. readNode writes the script into the
 * temporary directory and reads a geometry in which the node has inputs X and S and outputs Y and
 * T. run creates the helper, keeps it in the field and then sets up and runs the job. Keeping the
 * helper lets log and the after-each cleanup reach the job directory. Tests that make several jobs
 * delete each directory themselves before replacing the helper.
 */
package it.velrotix.integration.cscript.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.grid.GridApplicationNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the VBScript and JScript jobs as the host joins them (the node read through the module's descriptor, its
 * bean made by the node's helper) on the stand-in cscript.exe of stubs/bin.
 */
class CScriptIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Holds the helper of the latest job, read by log and deleteJobDir; assigning a new one loses
	 * the reference to the previous job directory.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** A node of the class with inputs X (Double 2.5), S (String, value as given), outputs Y (Double), T (String). */
	private GridApplicationNode readNode(String nodeClass, String sValue, String script) throws Exception
	{
		// "VBScriptNode" gives run.vbs and "JScriptNode" gives run.js, and the node's scriptfile
		// attribute names the same file.
		String ext = nodeClass.startsWith("VB") ? "vbs" : "js";
		Files.writeString(dir.resolve("run." + ext), script);
		// Filled with connector, node id, data class and name; connector 1 is used for inputs and
		// 3 for outputs, e.g. (1, 2, "Double", "X") ties X to node 2.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// Filled with Input or Output, id, name, data type and extra attributes such as the value.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		// A null sValue leaves S without a value attribute; otherwise the value sits in double
		// quotes, so it may hold apostrophes, and its entities are decoded when the XML is read.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			VBScriptNodeManager.class.getResource("/it/velrotix/integration/cscript/nodemanagers.list"),
			"<GEOMETRY><NODE type='it.velrotix.integration.cscript.workflow." + nodeClass + "' id='1' name='CS1'"
			+ " scriptfile='run." + ext + "' idvar='DESIGN_ID' exitvar='EXIT_VALUE'>"
			+ String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='2.5'")
			+ String.format(data, "Input", 3, "S", "String", sValue == null ? "" : " value=\"" + sValue + "\"")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (GridApplicationNode) geometry.getNodeFromName("CS1");
	}

	private Map<String, Object> run(GridApplicationNode node) throws Exception
	{
		// The helper is stored before the run so that a failing run still leaves its job directory
		// for log and cleanup.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	private String log(String name) throws Exception
	{
		return Files.readString(new File(helper.getJobDir(), "log/" + name).toPath());
	}

	@Test
	void vbscriptRunsWithInputsAndReadsOutputsAndExitValueBack() throws Exception
	{
		// X is 2.5, so Y = 2.5 * 4 / 3 = 10/3; T appends " |", a tab and é to the decoded S, and
		// EXIT_VALUE 3 comes back as status.
		Map<String, Object> result = run(readNode("VBScriptNode", "it's &lt;a&gt; &amp; &quot;b&quot;",
			"WScript.Echo \"design \" & DESIGN_ID\nY = X * 4 / 3\nT = S & \" |\" & Chr(9) & ChrW(233)\nEXIT_VALUE = 3\n"));
		assertEquals(10.0 / 3, (Double) result.get("Y"), 1e-12);
		assertEquals("it's <a> & \"b\" |\t\u00e9", result.get("T"));
		assertEquals(3, result.get("status"));
		assertTrue(log(IntegrationServer.STDOUT_FILENAME).matches("(?s).*design \\d+\n"));
	}

	@Test
	void jscriptRunsWithInputsAndReadsOutputsAndExitValueBack() throws Exception
	{
		Map<String, Object> result = run(readNode("JScriptNode", "it's &lt;a&gt; \\ &amp; &quot;b&quot;",
			"WScript.Echo('design ' + DESIGN_ID);\nvar Y = X * 4 / 3;\nvar T = S + ' |\\t\\u00e9';\nvar EXIT_VALUE = 3;\n"));
		assertEquals(10.0 / 3, (Double) result.get("Y"), 1e-12);
		assertEquals("it's <a> \\ & \"b\" |\t\u00e9", result.get("T"));
		assertEquals(3, result.get("status"));
		assertTrue(log(IntegrationServer.STDOUT_FILENAME).matches("(?s).*design \\d+\n"));
	}

	@Test
	void scriptFailingBeforeTheFooterReportsNoOutputFileAndLogsTheError() throws Exception
	{
		GridApplicationNode node = readNode("JScriptNode", "s", "var Y = 1;\nnoSuchFunction();\n");
		// Y is set but the undefined call stops the script, so the job fails while the runtime
		// error goes to the stderr log.
		Exception ex = assertThrows(Exception.class, () -> run(node));
		// Only the template text before the file name is compared, with the %s placeholder
		// removed.
		assertTrue(ex.getMessage().startsWith(JScriptNodeManager.getString("js.error.output.file.not.found")
			.replace("%s", "")));
		assertTrue(log(IntegrationServer.STDERR_FILENAME).contains("JScript runtime error: noSuchFunction"));
	}

	@Test
	void exitValueThatIsNoIntegerAndInputWithoutValueFailWithTheNodeMessages() throws Exception
	{
		// EXIT_VALUE holds a string, so the exit value cannot be read as an integer.
		GridApplicationNode notInteger = readNode("VBScriptNode", "s", "Y = 1\nT = S\nEXIT_VALUE = \"done\"\n");
		Exception ex = assertThrows(Exception.class, () -> run(notInteger));
		assertEquals(String.format(VBScriptNodeManager.getString("vbs.error.cannot.read.exit"), "EXIT_VALUE"), ex.getMessage());
		// Cleans up the first job here because the second run replaces the helper.
		deleteJobDir();
		// A null value leaves input S empty, and the error names S.
		GridApplicationNode noValue = readNode("JScriptNode", null, "var Y = 1;\n");
		ex = assertThrows(Exception.class, () -> run(noValue));
		assertEquals(String.format(JScriptNodeManager.getString("js.error.no.input.value"), "S"), ex.getMessage());
	}

	@Test
	void testStepsFindTheShellAndRunTheTestScriptOfEachLanguage() throws Exception
	{
		// The shell path is built from the velrotix.bin system property.
		String shell = new File(System.getProperty("velrotix.bin"), "cscript.exe").getAbsolutePath();
		for (String nodeClass : new String[] { "VBScriptNode", "JScriptNode" })
		{
			helper = HostRuns.helper(readNode(nodeClass, "s", ""));
			IntegrationJob<?> job = HostRuns.setUp(helper);
			assertEquals(shell, job.performJobTest(0));
			// Test step 1 reports the language, e.g. "VBScriptNode" becomes "VBScript".
			assertTrue(job.performJobTest(1).contains("Windows Script Host 5.812, " + nodeClass.replace("Node", "")));
			deleteJobDir();
		}
	}

	@Test
	void jobDisposedBeforeItsLaunchReleasesNothing() throws Exception
	{
		helper = HostRuns.helper(readNode("VBScriptNode", "s", ""));
		// The job is disposed right after setUp, without running; the test passes if this throws
		// nothing.
		HostRuns.setUp(helper).disposeJob();
	}
}
