/*
 * Writes a script to run.sh, builds a workflow in which an Sh node is fed by input data nodes X
 * and S and feeds output data nodes Y and T, runs its job as the host does, and checks the
 * outputs, the exit status, the stdout log and the .pid file. run sets helper, and deleteJobDir
 * removes that job directory after each test. The last test calls the four test steps of
 * ShIntegration directly.
 */
package it.velrotix.integration.sh.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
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
 * Runs the Sh job as the host joins it: the node read from a workflow through the manager that the
 * module's descriptor registers, its bean made by ShIntegrationHelper, then ShIntegration run.
 */
class ShIntegrationTest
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
	private ShNode readNode(String sValue, String script) throws Exception
	{
		Files.writeString(dir.resolve("run.sh"), script);
		// Format arguments: node connector, id of the data node, class under java.lang, port name.
		// Inputs hang on connector 1 and outputs on connector 3.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// Format arguments: Input or Output, id, name, class under java.lang, and any extra
		// attribute such as a value.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			ShNodeManager.class.getResource("/it/velrotix/integration/sh/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + ShNode.class.getName() + "' id='1' name='Sh1' scriptfile='run.sh'>"
			+ String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='2.5'")
			+ String.format(data, "Input", 3, "S", "String", sValue == null ? "" : " value='" + sValue + "'")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (ShNode) geometry.getNodeFromName("Sh1");
	}

	/** Runs the node's job as the host does. @return the output values by port name, and "status" */
	private Map<String, Object> run(ShNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runsScriptWithDoubleAndStringInputsAndOutputs() throws Exception
	{
		// The shell expands $X to 2.5 inside awk's program, so Y=5 goes to the file named by
		// APPL_OUT_ENV; T is appended with S and the job directory's name, and exit 3 becomes the
		// status.
		Map<String, Object> result = run(readNode("abc", "echo started\n"
			+ "awk \"BEGIN { print \\\"Y=\\\" $X * 2 }\" > \"$APPL_OUT_ENV\"\n"
			+ "echo \"T=$S in $(basename \"$APPL_PWD\")\" >> \"$APPL_OUT_ENV\"\nexit 3\n"));
		File jobDir = helper.getJobDir();
		assertEquals(5.0, result.get("Y"));
		assertEquals("abc in " + jobDir.getName(), result.get("T"));
		assertEquals(3, result.get("status"));
		// Only "started" reaches the stdout log, because the other lines are redirected into the
		// out file.
		assertEquals("started\n", Files.readString(new File(jobDir, "log/" + IntegrationServer.STDOUT_FILENAME).toPath()));
		assertTrue(new File(jobDir, ".pid").isFile());
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		ShNode node = readNode(null, "exit 0\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(String.format(ShNodeManager.getString("sh.error.no.input.value"), "S"), ex.getMessage());
	}

	@Test
	void scriptWritingNoOutFileFailsWithFileNotFound() throws Exception
	{
		ShNode node = readNode("abc", "exit 0\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		// The script exits without writing the out file, and the message names its absolute path
		// inside the job directory.
		assertEquals(String.format(ShNodeManager.getString("sh.error.file.not.found"),
			new File(helper.getJobDir(), node.getOutFileName()).getAbsolutePath()), ex.getMessage());
	}

	@Test
	void performsTheFourTestSteps() throws Exception
	{
		// The job is built directly, without a node, so only the test steps run: the first returns
		// an executable path, the second starts with "Linux ", the third holds a PATH= line, and
		// the fourth shows output plus an exit value of 0.
		String[] steps = new ShIntegrationHelper(null).getTestSet();
		ShIntegration job = new ShIntegration();
		assertEquals(4, steps.length);
		assertTrue(new File(job.performJobTest(0)).canExecute());
		assertTrue(job.performJobTest(1).startsWith("Linux "));
		assertTrue(job.performJobTest(2).contains("PATH="));
		assertEquals("Linux\n\n" + ShNodeManager.getString("sh.error.exit.value") + " = 0", job.performJobTest(3));
	}
}
