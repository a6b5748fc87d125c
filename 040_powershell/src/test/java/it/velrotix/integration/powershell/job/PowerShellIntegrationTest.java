/*
 * Runs PowerShell jobs end to end through the host's run helpers. readNode writes the script into
 * the temp directory and builds an XML geometry with one PowerShell node, two input nodes mapped
 * to its connector 1 and two output nodes on connector 3, then reads it through the module's
 * descriptor; run makes and stores a helper and runs its set-up job. The tests check values passed
 * in and back, an early exit, an input without a value, and the two test steps of a set-up job,
 * while deleteJobDir removes the job directory of the last helper after each test.
 */
package it.velrotix.integration.powershell.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the PowerShell job as the host joins it (the node read through the module's descriptor, its bean made by
 * PowerShellIntegrationHelper) on the stand-in powershell.exe of stubs/bin.
 */
class PowerShellIntegrationTest
{
	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** A workflow with inputs X (Double 2.5) and S (String, value as given) and outputs Y (Double), T (String). */
	private PowerShellNode readNode(String sValue, String script) throws Exception
	{
		// scriptfile='run.ps1' is resolved against the directory passed to the read, so the script
		// is written there.
		Files.writeString(dir.resolve("run.ps1"), script);
		// Arguments are the node's connector, the mapped node's id, the java.lang type name and
		// the variable name.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// Arguments are Input or Output, the id, the name, the java.lang type and any extra
		// attributes such as value.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			PowerShellNodeManager.class.getResource("/it/velrotix/integration/powershell/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + PowerShellNode.class.getName() + "' id='1' name='PS1' scriptfile='run.ps1'>"
			+ String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='2.5'")
			+ String.format(data, "Input", 3, "S", "String", sValue == null ? "" : " value=\"" + sValue + "\"")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (PowerShellNode) geometry.getNodeFromName("PS1");
	}

	private Map<String, Object> run(PowerShellNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runsScriptWithConstantInputsAndReadsOutputsBack() throws Exception
	{
		// The XML reader turns the entities into '<a>' and keeps the trailing space, so 'it's <a>
		// b ' plus '|' gives the expected T, while 2.5 times 2 gives Y = 5.0.
		Map<String, Object> result = run(readNode("it's &lt;a&gt; b ",
			"Write-Host \"started $DESIGN_ID\"\n$Y = [double]$X * 2\n$T = $S + '|'\n"));
		assertEquals(5.0, result.get("Y"));
		assertEquals("it's <a> b |", result.get("T"));
		assertEquals(0, result.get("status"));
		// Write-Host output lands in the job's stdout log with the design id filled in as digits.
		assertTrue(Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDOUT_FILENAME).toPath())
			.matches("started \\d+\n"));
	}

	@Test
	void scriptEndingBeforeTheFooterLeavesOutputsUnset() throws Exception
	{
		// The script exits with code 2 before Y could be sent back; the job still reports status 0
		// and Y is absent from the result.
		Map<String, Object> result = run(readNode("s", "$Y = 1\nexit 2\n"));
		assertEquals(0, result.get("status"));
		assertNull(result.get("Y"));
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		PowerShellNode node = readNode(null, "$Y = 1\n");
		// The expected message is the node's own format string filled with the input's name.
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(String.format(PowerShellNodeManager.getString("powershell.error.script.noinputvalue"), "S"), ex.getMessage());
	}

	@Test
	void testStepsFindTheShellAndRunTheVersionScript() throws Exception
	{
		helper = HostRuns.helper(readNode("s", ""));
		PowerShellIntegration job = HostRuns.setUp(helper);
		// Two test steps: step 0 returns the canonical path of powershell.exe in the velrotix.bin
		// folder, step 1 the version script's output.
		assertEquals(2, ((PowerShellIntegrationHelper) helper).getTestSet().length);
		assertEquals(new File(System.getProperty("velrotix.bin"), "powershell.exe").getCanonicalPath(), job.performJobTest(0));
		assertEquals("PowerShell 5.1\n", job.performJobTest(1));
	}
}
