/*
 * Runs the DOS batch job end to end. readNode writes run.bat with CRLF lines and reads a DOS1 node
 * with inputs X and S and outputs Y and T. run builds the helper, sets it up and runs it through
 * HostRuns. run keeps the helper so that log, getJobDir and the after-each cleanup can reach the
 * job directory, which means a test must call run before either of them. The last test covers the
 * three job test steps and their refusal when the OS family is not Windows.
 */
package it.velrotix.integration.dosbatch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the DOS batch job as the host joins it, the host's stand-in reporting Windows and the stand-in cmd
 * playing cmd.exe (see the pom): the node read from a workflow through the manager that the module's
 * descriptor registers, its bean made by DOSBatchIntegrationHelper, then DOSBatchIntegration run.
 */
class DOSBatchIntegrationTest
{
	/**
	 * Holds run.bat, which the node names by the relative scriptfile='run.bat'.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by each run call and used by log, the job directory checks and deleteJobDir. A test that
	 * never runs leaves it null.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** A workflow with inputs X (Double, as given) and S (String, as given) and outputs Y (Double), T (String). */
	private DOSBatchNode readNode(String xValue, String sValue, String fork, String script) throws Exception
	{
		// Tests write scripts with \n, and the replacement gives every line the CRLF ending that
		// batch files use.
		Files.writeString(dir.resolve("run.bat"), script.replace("\n", "\r\n"));
		// Arguments: connector (1 input, 3 output), data node id, simple class name under
		// java.lang, port name.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// Arguments: Input or Output, id, name, simple class name, and the extra attributes. A
		// null sValue gives S no value attribute at all.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			DOSBatchNodeManager.class.getResource("/it/velrotix/integration/dosbatch/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + DOSBatchNode.class.getName() + "' id='1' name='DOS1' scriptfile='run.bat'"
			+ " fork='" + fork + "'>" + String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='" + xValue + "'")
			+ String.format(data, "Input", 3, "S", "String", sValue == null ? "" : " value='" + sValue + "'")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		// The node is looked up by name, because the geometry holds five nodes.
		return (DOSBatchNode) geometry.getNodeFromName("DOS1");
	}

	/** Runs the node's job as the host does. @return the output values by port name, and "status" */
	private Map<String, Object> run(DOSBatchNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	private String log(String name) throws Exception
	{
		// name is relative to the job's log directory, for example
		// IntegrationServer.STDOUT_FILENAME.
		return Files.readString(new File(helper.getJobDir(), "log/" + name).toPath());
	}

	@Test
	void runsTheScriptWithAWholeDoubleAsIntegerAndTheArgumentPriority() throws Exception
	{
		// set /a only does integer arithmetic, so X must arrive as 3 rather than 3.0 for Y to be
		// 3*2 = 6. %1 is the priority argument, NORMAL when none is set. The first echo creates
		// the out file and the second appends T, with APPL_PWD being the job directory.
		Map<String, Object> result = run(readNode("3", "abc", "false", "@echo off\necho started %1\n"
			+ "set /a Y=X*2\n>\"%APPL_OUT_ENV%\" echo Y=%Y%\n>>%APPL_OUT_ENV% echo T=%S% in %APPL_PWD%\nexit /b 3\n"));
		assertEquals(6.0, result.get("Y"));
		assertEquals("abc in " + helper.getJobDir().getAbsolutePath(), result.get("T"));
		// A non-zero exit through exit /b 3 is returned as status 3, not raised as a failure.
		assertEquals(3, result.get("status"));
		assertEquals("started NORMAL\r\n", log(IntegrationServer.STDOUT_FILENAME));
	}

	@Test
	void forkRunsTheScriptThroughTheDriverWithLogsFromTheEnvironment() throws Exception
	{
		// With fork true, 2.5 is passed as it is and %1 is empty, so T is "abc " with its trailing
		// space. The script's stderr lands in the log named by STDERR_FILENAME.
		Map<String, Object> result = run(readNode("2.5", "abc", "true", "@echo off\necho warned 1>&2\n"
			+ ">\"%APPL_OUT_ENV%\" echo Y=%X%\n>>\"%APPL_OUT_ENV%\" echo T=%S% %1\nexit /b 2\n"));
		assertEquals(2.5, result.get("Y"));
		assertEquals("abc ", result.get("T"));
		assertEquals(2, result.get("status"));
		assertEquals("warned \r\n", log(IntegrationServer.STDERR_FILENAME));
		// The forked run goes through tmp/dosdriver.bat, which is written with CRLF lines, as the
		// CR before exit /b shows.
		assertTrue(Files.readString(new File(helper.getJobDir(), "tmp/dosdriver.bat").toPath()).contains("\r\nexit /b"));
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		// S has no value attribute, so running fails before the script and the message names the
		// port S.
		DOSBatchNode node = readNode("1", null, "false", "exit /b 0\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(String.format(DOSBatchNodeManager.getString("dosbatch.error.no.input.value"), "S"), ex.getMessage());
	}

	@Test
	void outputsFailWithoutTheFileOrWithoutAValue() throws Exception
	{
		// The script writes no out file, so the job fails with the absolute path of the node's out
		// file inside the job directory.
		DOSBatchNode none = readNode("1", "abc", "false", "exit /b 0\n");
		Exception ex = assertThrows(Exception.class, () -> run(none));
		assertEquals(String.format(DOSBatchNodeManager.getString("dosbatch.error.file.not.found"),
			new File(helper.getJobDir(), none.getOutFileName()).getAbsolutePath()), ex.getMessage());
		// The first job directory is deleted here because the next run replaces helper, and the
		// after-each hook only sees the last one.
		HostRuns.deleteJobDir(helper);
		// Only Y is written, so the missing T fails with the no output value message.
		DOSBatchNode some = readNode("1", "abc", "false", ">%APPL_OUT_ENV% echo Y=1\n");
		ex = assertThrows(Exception.class, () -> run(some));
		assertEquals(String.format(DOSBatchNodeManager.getString("dosbatch.error.no.output.value"), "T"), ex.getMessage());
	}

	@Test
	void performsTheThreeTestStepsOnWindowsOnly() throws Exception
	{
		DOSBatchIntegration job = new DOSBatchIntegration();
		// A helper made with a null node still lists three test steps.
		assertEquals(3, new DOSBatchIntegrationHelper(null).getTestSet().length);
		// Step 0 returns the path of the cmd found under ../stubs/bin, resolved from the module's
		// working directory.
		assertEquals(new File("../stubs/bin/cmd").getCanonicalPath(), new File(job.performJobTest(0)).getCanonicalPath());
		// Step 1 output carries a version banner with the JVM's os.version.
		assertTrue(job.performJobTest(1).contains(" [Version " + System.getProperty("os.version") + "]"));
		// Step 2 output is an environment listing with CRLF lines whose PATH includes
		// ../stubs/bin.
		assertTrue(job.performJobTest(2).matches("(?s).*\r\nPATH=[^\r]*" + new File("../stubs/bin").getAbsolutePath() + ".*"));
		// With the OS family set to Linux, step 0 fails with the illegal OS message. The finally
		// block puts Windows back so later tests in the same JVM still see it.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Linux");
		try
		{
			assertEquals(DOSBatchNodeManager.getString("dosbatch.error.illegal.os"),
				assertThrows(Exception.class, () -> job.performJobTest(0)).getMessage());
		}
		finally
		{
			System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		}
	}
}
