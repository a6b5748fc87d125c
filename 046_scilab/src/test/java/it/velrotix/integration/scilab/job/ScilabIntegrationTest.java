/*
 * Each node test writes script.sce into the temporary folder and reads a one-node geometry whose
 * inputs and outputs cover scalar, string, vector and matrix data. The test then either sets up
 * and runs a job through the helper HostRuns makes, validates the node, or calls the job's test
 * steps. The helper field links setupJob to the AfterEach hook, which deletes the job folder. The
 * last test skips the node: it fills a scheduler job bean by hand, runs
 * ScilabSchedulerIntegration, and checks the file the script writes from the problem it received.
 */
package it.velrotix.integration.scilab.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Scilab jobs in Debian's Scilab embedded through javasci (the pom sets up its environment) as the
 * host joins them: the node read from a workflow through the manager that the module's descriptor registers,
 * its bean made by ScilabIntegrationHelper. Debian's engine can lose a wake-up between its own threads and hang in a
 * command: such a test times out (the whole class takes about a second), and .ci/run tries the module again.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScilabIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Set by setupJob and read after each test; JUnit makes a new test instance per test, so a
	 * test that never calls setupJob leaves it unset.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		// An AfterEach method also runs when the test fails, so the job folder is cleaned up
		// either way.
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * A workflow whose node (with these attributes) runs script.sce on inputs X (2.5), V (1 2 3) and S ("it's")
	 * and has outputs Y (Double), T (String), W (double[]) and M (double[][]).
	 */
	private ScilabNode readNode(String attributes, String script) throws Exception
	{
		Files.writeString(dir.resolve("script.sce"), script);
		// The arguments are the connector, the data node id, the data class name and the port
		// name; connector 1 holds the inputs and connector 3 the outputs.
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.workflow.NamePort\""
			+ " dataclassname=\"%s\" name=\"%s\"/></PORT_MAPPING>";
		// The first argument becomes "Input" or "Output" in the node type; the last one carries
		// extra attribute text such as a value.
		String data = "<NODE type=\"it.velrotix.procint.workflow.%sNode\" id=\"%d\" name=\"%s\" datatype=\"%s\"%s/>";
		// For example, String.format(port, 1, 3, "[D", "V") binds input V on connector 1 to data
		// node 3 with class "[D" (double[]); "[[D" is double[][].
		DefaultWorkflowGeometry geometry = HostRuns.read(
			ScilabNodeManager.class.getResource("/it/velrotix/integration/scilab/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + ScilabNode.class.getName() + "\" id=\"1\" name=\"Scilab1\""
			+ " script=\"script.sce\" " + attributes + ">" + String.format(port, 1, 2, "java.lang.Double", "X")
			+ String.format(port, 1, 3, "[D", "V") + String.format(port, 1, 4, "java.lang.String", "S")
			+ String.format(port, 3, 5, "java.lang.Double", "Y") + String.format(port, 3, 6, "java.lang.String", "T")
			+ String.format(port, 3, 7, "[D", "W") + String.format(port, 3, 8, "[[D", "M") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "java.lang.Double", " value=\"2.5\"")
			+ String.format(data, "Input", 3, "V", "[D", " value=\"1 2 3\"")
			+ String.format(data, "Input", 4, "S", "java.lang.String", " value=\"it's\"")
			+ String.format(data, "Output", 5, "Y", "java.lang.Double", "")
			+ String.format(data, "Output", 6, "T", "java.lang.String", "")
			+ String.format(data, "Output", 7, "W", "[D", "") + String.format(data, "Output", 8, "M", "[[D", "")
			+ "</GEOMETRY>", dir.toFile());
		return (ScilabNode) geometry.getNodeFromName("Scilab1");
	}

	/** @return a job of the node set up as the host sets it up */
	private ScilabIntegration setupJob(ScilabNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		// Returns the job that the helper has set up, ready for HostRuns.run.
		return HostRuns.setUp(helper);
	}

	@Test
	void runsScriptWithEveryDataTypeInDebugMode() throws Exception
	{
		// With X = 2.5 and V = (1 2 3), Y = 2.5 * 6 + id - id = 15; id is added and then taken
		// away, so it only has to exist as a variable. T joins S with prj, W doubles V, and M
		// stacks V over -V.
		Map<String, Object> result = HostRuns.run(setupJob(readNode("debug=\"true\" prjvar=\"prj\" idvar=\"id\"",
			"Y = X * sum(V) + double(id) - double(id);\nT = S + \" in \" + prj;\nW = 2 * V;\nM = [V; -V];\n")));
		// Status 0 marks a successful run.
		assertEquals(0, result.get("status"));
		assertEquals(15.0, result.get("Y"));
		// The project variable holds the name of the temporary folder, which here is the workflow
		// folder.
		assertEquals("it's in " + dir.getFileName(), result.get("T"));
		assertArrayEquals(new double[] { 2, 4, 6 }, (double[]) result.get("W"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { -1, -2, -3 } }, (double[][]) result.get("M"));
		// Debug mode writes the workspace exchanges to the job's stdout log.
		String log = Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDOUT_FILENAME).toPath());
		assertTrue(log.contains("Insert Variable into Workspace: V"), log);
		assertTrue(log.contains("Extract Variable from Workspace: M"), log);
	}

	@Test
	void outputOfAnotherTypeFailsWithTheNodeMessage() throws Exception
	{
		// Every output is given a number, while T is declared as a String.
		ScilabNode node = readNode("", "Y = 1; T = 2; W = 3; M = 4;\n");
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(setupJob(node)));
		// The message is the node's localized text followed by the output's name and its declared
		// class.
		assertEquals(ScilabNodeManager.getString("scilab.error.no.get.output.values") + " T, class java.lang.String",
			ex.getMessage());
	}

	@Test
	void reservedWordAsVariableNameIsALogicError() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		// "end" is a reserved word in Scilab; the empty script means the user variable is the only
		// cause of the error.
		readNode("uservar=\"end\"", "").validate(validator);
		assertEquals(1, validator.getErrors().size());
		assertTrue(validator.getErrors().get(0).toString().contains(
			ScilabNodeManager.getString("scilab.error.illegal.name.iovar") + ": end"));
	}

	@Test
	void performsTheSixTestSteps() throws Exception
	{
		ScilabIntegration job = setupJob(readNode("", ""));
		try
		{
			assertEquals(6, helper.getTestSet().length);
			// Step 0 reports the engine branch and the OS; removing carriage returns makes the
			// comparison independent of line endings.
			assertEquals("scilab-branch-6.1\nLinux\n", job.performJobTest(0).replace("\r", ""));
			// an engine opened again in the same process lists no libraries: only the call is checked
			job.performJobTest(1);
			// each exchange step lists what was sent and what was read back: the two must be the same
			for (int step = 2; step < 6; step++)
			{
				// Pattern.quote stops the label from being read as a regular expression; the text
				// before the "get" label is what was sent and the text after it is what was read
				// back.
				String[] halves = job.performJobTest(step)
					.split(Pattern.quote(ScilabNodeManager.getString("scilab.label.get.data")));
				// Once the "put" label is removed, what was sent must equal what was read back.
				assertEquals(halves[0].replace(ScilabNodeManager.getString("scilab.label.put.data"), ""), halves[1]);
			}
		}
		finally
		{
			// The engine is closed even when a step fails.
			job.disposeJob();
		}
	}

	@Test
	void schedulerRunHandsTheProblemToTheBridge() throws Exception
	{
		// The tmp folder serves both as the bean's temp folder and as the home of the proxy
		// library.
		File temp = Files.createDirectories(dir.resolve("tmp")).toFile();
		File library = new File(temp, "mfproxy.sce");
		IOUtils.asciiFileFromInputStream(getClass().getResourceAsStream("/scheduler/mfproxy.sce"), library);
		// The script takes MF_PROXY and writes selected fields of the problem into proxy.txt on
		// one line; Scilab indexes from 1, so input_variables(2) is b and doe(2) is the second
		// design.
		Files.writeString(dir.resolve("script.sce"), "global MF_PROXY; p = MF_PROXY;\n"
			+ "mputl(msprintf('%s %g %d %d %s %s|%d %s %g %g', p.input_variables(2).name, p.input_variables(2).ubound,"
			+ " p.npe, size(p.doe, '*'), p.constraints(1).type, p.scilab2mf_prefix, p.doe(2).id, p.doe(2).description,"
			+ " p.doe(2).input_values(2), p.designs(1).objectives(1)), 'proxy.txt');\n");
		OptimizationProblem problem = new OptimizationProblem();
		problem.inputVars.add(new OptimizationProblem.InputVariable("a", 0, 1, 0, 0.5));
		problem.inputVars.add(new OptimizationProblem.InputVariable("b", -1, 4, 0, 2));
		problem.outputVars.add(new OptimizationProblem.Variable("f"));
		problem.constraints.add(new OptimizationProblem.Constraint("g", 1, 0.01));
		ScilabSchedulerJobBean bean = new ScilabSchedulerJobBean();
		bean.setJobDir(dir.toUri());
		bean.setJobLogDir(dir.toUri());
		bean.setTempDir(temp.toURI());
		bean.setMfProxyLibrayFile(library.toURI());
		bean.setScript(dir.resolve("script.sce").toUri());
		// Two concurrent evaluations become p.npe in the script.
		bean.setConcurrentEvaluations(2);
		bean.setScilab2mf_prefix("s2m");
		bean.setMf2scilab_prefix("m2s");
		bean.setOptimizationProblem(problem);
		bean.setDoe(new OptimizationDesign[] { new OptimizationDesign(1, "first", new double[] { 0.1, 0.2 }, null, null, null),
			new OptimizationDesign(2, "second", new double[] { 0.3, 0.4 }, null, null, null) });
		// This already-evaluated design supplies p.designs(1); of its three arrays, the second ({
		// 8 }) is read back as objectives(1).
		bean.setDesigns(new OptimizationDesign[] { new OptimizationDesign(3, "done", new double[] { 0.5, 1 },
			new double[] { 7 }, new double[] { 8 }, new double[] { 9 }) });
		ScilabSchedulerIntegration job = new ScilabSchedulerIntegration();
		job.setupJob(bean);
		try
		{
			// startJob returns 0 when the script has run.
			assertEquals(0, job.startJob());
		}
		finally
		{
			job.disposeJob();
		}
		// Traced: b's upper bound 4, npe 2, two DOE designs, constraint g's type, prefix s2m, then
		// design 2 "second" with its second input 0.4, and objective 8; trim drops the newline
		// that mputl writes.
		assertEquals("b 4 2 2 GREATERTHAN_TYPE s2m|2 second 0.4 8", Files.readString(dir.resolve("proxy.txt")).trim());
	}
}
