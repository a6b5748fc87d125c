/*
 * Runs MATLAB jobs and sessions on workflows written as XML, through the module's descriptor.
 * readNode writes script.m and builds one node with four typed inputs and four typed outputs;
 * setupJob makes a helper and a job from it. The tests cover data types, the exit value, the pipe
 * path and the COM path, error messages, validation, workspace clearing, infinite values, test
 * steps and the scheduler job. Tests that set the OS family clear it in finally, so later tests
 * run with the real one.
 */
package it.velrotix.integration.matlab.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the MATLAB jobs as the host joins them, on the stand-in MATLAB of stubs/bin (GNU Octave): the node read
 * from a workflow through the manager that the module's descriptor registers, its bean made by
 * MatlabIntegrationHelper.
 */
class MatlabIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Set by setupJob and read after each test to delete the job directory; a test that builds
	 * several jobs deletes the earlier ones itself.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * A workflow whose node (with these attributes) runs script.m on inputs X (2.5), V (1 2 3), S (value as given)
	 * and M (a 2x2 matrix), with outputs Y (Double), T (String), W (double[]) and M2 (double[][]).
	 */
	private MatlabNode readNode(String attributes, String sValue, String script) throws Exception
	{
		// The node's mfile attribute names script.m relative to dir, so this file is what the job
		// runs.
		Files.writeString(dir.resolve("script.m"), script);
		// Ports use connector 1 for inputs and 3 for outputs. Data nodes 2, 3, 4 and 9 are the
		// inputs X, V, S and M, and nodes 5 to 8 are the outputs Y, T, W and M2.
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.workflow.NamePort\""
			+ " dataclassname=\"%s\" name=\"%s\"/></PORT_MAPPING>";
		String data = "<NODE type=\"it.velrotix.procint.workflow.%sNode\" id=\"%d\" name=\"%s\" datatype=\"%s\"%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			MatlabNodeManager.class.getResource("/it/velrotix/integration/matlab/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + MatlabNode.class.getName() + "\" id=\"1\" name=\"Matlab1\""
			+ " mfile=\"script.m\" " + attributes + ">" + String.format(port, 1, 2, "java.lang.Double", "X")
			+ String.format(port, 1, 3, "[D", "V") + String.format(port, 1, 4, "java.lang.String", "S")
			+ String.format(port, 1, 9, "[[D", "M")
			+ String.format(port, 3, 5, "java.lang.Double", "Y") + String.format(port, 3, 6, "java.lang.String", "T")
			+ String.format(port, 3, 7, "[D", "W") + String.format(port, 3, 8, "[[D", "M2") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "java.lang.Double", " value=\"2.5\"")
			+ String.format(data, "Input", 3, "V", "[D", " value=\"1 2 3\"")
			+ String.format(data, "Input", 4, "S", "java.lang.String", sValue == null ? "" : " value=\"" + sValue + "\"")
			+ String.format(data, "Input", 9, "M", "[[D", " value=\"1 2; 3 4\"")
			+ String.format(data, "Output", 5, "Y", "java.lang.Double", "")
			+ String.format(data, "Output", 6, "T", "java.lang.String", "")
			+ String.format(data, "Output", 7, "W", "[D", "") + String.format(data, "Output", 8, "M2", "[[D", "")
			+ "</GEOMETRY>", dir.toFile());
		return (MatlabNode) geometry.getNodeFromName("Matlab1");
	}

	/** @return a job of the node set up as the host sets it up */
	private MatlabIntegration setupJob(MatlabNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	@Test
	void runsScriptWithEveryDataTypeAndRoundsTheExitValue() throws Exception
	{
		// X * sum(V) = 2.5 * 6 = 15; W = 2 * V' gives 2, 4, 6; M2 is M transposed. The exit
		// variable's 2.5 comes back as 3, and the quote in "it's" reaches the script intact. prj
		// holds the name of dir.
		Map<String, Object> result = HostRuns.run(setupJob(readNode("debug=\"true\" prjvar=\"prj\" exitvar=\"status\"",
			"it's", "Y = X * sum(V);\nT = [S ' in ' prj];\nW = 2 * V';\nM2 = M';\nstatus = 2.5;\nfprintf('Y is %g\\n', Y);\n")));
		assertEquals(3, result.get("status"));
		assertEquals(15.0, result.get("Y"));
		assertEquals("it's in " + dir.getFileName(), result.get("T"));
		// a column vector is read down its rows
		assertArrayEquals(new double[] { 2, 4, 6 }, (double[]) result.get("W"));
		assertArrayEquals(new double[][] { { 1, 3 }, { 2, 4 } }, (double[][]) result.get("M2"));
		// What the script prints lands in log/STDOUT_FILENAME under the job directory.
		String log = Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDOUT_FILENAME).toPath());
		assertTrue(log.contains("Y is 15"), log);
	}

	@Test
	void runsOnWindowsThroughTheComServerThatKnowsItsProcess() throws Exception
	{
		// With the Windows family, step 0 must report the process-id feature, and the run gives
		// sum(V) = 6, W = V' = 1, 2, 3 and M2 = -M.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		try
		{
			MatlabIntegration job = setupJob(readNode("", "it's", "Y = sum(V); T = [S ' ok']; W = V'; M2 = -M;\n"));
			assertTrue(job.performJobTest(0).contains(MatlabNodeManager.getString("matlab.get.pid.feature")));
			Map<String, Object> result = HostRuns.run(job);
			assertEquals(6.0, result.get("Y"));
			assertEquals("it's ok", result.get("T"));
			assertArrayEquals(new double[] { 1, 2, 3 }, (double[]) result.get("W"));
			assertArrayEquals(new double[][] { { -1, -2 }, { -3, -4 } }, (double[][]) result.get("M2"));
		}
		finally
		{
			System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
		}
	}

	@Test
	void scriptErrorFailsWithTheMatlabMessageOverPipesAndCom() throws Exception
	{
		MatlabNode node = readNode("", "s", "Y = no_such_thing + 1;\n");
		// The same node runs once per OS family. Each run's job directory is deleted in finally,
		// because deleteJobDir after the test sees only the last helper.
		for (String family : new String[] { "Linux", "Windows" })
		{
			System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, family);
			try
			{
				Exception ex = assertThrows(Exception.class, () -> HostRuns.run(setupJob(node)));
				assertTrue(ex.getMessage().contains("'no_such_thing' undefined"), ex.getMessage());
			}
			finally
			{
				System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
				HostRuns.deleteJobDir(helper);
			}
		}
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		// S gets no value, so the run fails with the missing-value message naming S.
		MatlabNode node = readNode("", null, "Y = 1;\n");
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(setupJob(node)));
		assertEquals(MatlabNodeManager.getString("matlab.error.missing.input.value") + ": S", ex.getMessage());
	}

	@Test
	void reservedWordAsVariableNameIsALogicError() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		// pi as the exit variable is a reserved name, and it is the only error reported.
		readNode("exitvar=\"pi\"", "s", "").validate(validator);
		assertEquals(1, validator.getErrors().size());
		assertTrue(validator.getErrors().get(0).toString().contains(
			MatlabNodeManager.getString("matlab.error.illegal.name.iovar") + ": pi"));
	}

	@Test
	void workspaceIsClearedAfterTheJobUnlessShared() throws Exception
	{
		// A fresh node for each case: after startJob, exist('Y') gives 1.0 only with a shared
		// workspace, and 0.0 once the workspace is cleared.
		for (boolean shared : new boolean[] { false, true })
		{
			MatlabNode node = readNode("", "s", "Y = 1; T = 'a'; W = V; M2 = M;\n");
			node.setShareWorkspace(shared);
			MatlabIntegration job = setupJob(node);
			try
			{
				job.startJob();
				assertEquals(shared ? 1.0 : 0.0, job.getMatlab().getScalar("exist('Y')"));
			}
			finally
			{
				job.disposeJob();
			}
		}
	}

	@Test
	void infiniteValuesCrossTheSessionBothWays() throws Exception
	{
		MatlabIntegration job = setupJob(readNode("", "s", ""));
		try
		{
			// Negative and positive infinity must survive the set and the get unchanged.
			double[] values = { Double.NEGATIVE_INFINITY, 1, Double.POSITIVE_INFINITY };
			job.getMatlab().setVector("v", values);
			assertArrayEquals(values, job.getMatlab().getVector("v"));
		}
		finally
		{
			job.disposeJob();
		}
	}

	@Test
	void performsTheSixTestSteps() throws Exception
	{
		MatlabIntegration job = setupJob(readNode("", "s", ""));
		try
		{
			// There are six steps: 0 reports availability, 1 the version, and 2 to 5 exchange
			// data.
			assertEquals(6, helper.getTestSet().length);
			assertEquals(MatlabNodeManager.getString("matlab.label.process.is.available"), job.performJobTest(0).trim());
			assertTrue(job.performJobTest(1).contains("Version"), "version");
			// each exchange step lists what was sent and what was read back: the two must be the same
			for (int step = 2; step < 6; step++)
			{
				// Split at the get-data label: the first half, once the put-data label is removed,
				// must equal the second half.
				String[] halves = job.performJobTest(step)
					.split(Pattern.quote(MatlabNodeManager.getString("matlab.label.get.data")));
				assertEquals(halves[0].replace(MatlabNodeManager.getString("matlab.label.put.data"), ""), halves[1]);
			}
		}
		finally
		{
			job.disposeJob();
		}
	}

	@Test
	void schedulerRunHandsTheProblemToTheBridgeAndClearsItsTemporaries() throws Exception
	{
		// The scheduler's helper scripts are copied from the classpath into the temporary
		// directory the bean names.
		File temp = Files.createDirectories(dir.resolve("tmp")).toFile();
		for (String helperFile : new String[] { "mf_set_proxy.m", "mf_create_design.m" })
		{
			IOUtils.asciiFileFromInputStream(getClass().getResourceAsStream("/scheduler/" + helperFile), new File(temp, helperFile));
		}
		// The script reads the global MF_PROXY and writes chosen fields into proxy.txt, in two
		// groups joined by "|".
		Files.writeString(dir.resolve("script.m"), "global MF_PROXY; p = MF_PROXY; f = fopen('proxy.txt', 'w');\n"
			+ "fprintf(f, '%s %g %d %d %s %s %s|', p.input_variables(2).name, p.input_variables(2).ubound, p.npe,"
			+ " numel(p.doe), p.constraints(1).type, p.objectives(1).name, p.matlab2mf_prefix);\n"
			+ "fprintf(f, '%d %s %g %g', p.doe(2).id, p.doe(2).description, p.doe(2).input_values(2),"
			+ " p.designs(1).objectives(1)); fclose(f);\n");
		OptimizationProblem problem = new OptimizationProblem();
		problem.inputVars.add(new OptimizationProblem.InputVariable("a", 0, 1, 0, 0.5));
		problem.inputVars.add(new OptimizationProblem.InputVariable("b", -1, 4, 0, 2));
		problem.outputVars.add(new OptimizationProblem.Variable("f"));
		problem.constraints.add(new OptimizationProblem.Constraint("g", 1, 0.01));
		problem.objectives.add(new OptimizationProblem.Variable("cost"));
		MatlabSchedulerJobBean bean = new MatlabSchedulerJobBean();
		bean.setJobDir(dir.toUri());
		bean.setJobLogDir(dir.toUri());
		bean.setTempDir(temp.toURI());
		bean.setMFile(dir.resolve("script.m").toUri());
		bean.setConcurrentEvaluations(2);
		bean.setMatlab2mf_prefix("m2f");
		bean.setMf2matlab_prefix("f2m");
		// the workspace is kept, so what the job leaves in it can be seen
		bean.setSharedWorkspace(true);
		bean.setOptimizationProblem(problem);
		bean.setDoe(new OptimizationDesign[] { new OptimizationDesign(1, "first", new double[] { 0.1, 0.2 }, null, null, null),
			new OptimizationDesign(2, "second", new double[] { 0.3, 0.4 }, null, null, null) });
		bean.setDesigns(new OptimizationDesign[] { new OptimizationDesign(3, "done", new double[] { 0.5, 1 },
			new double[] { 7 }, new double[] { 8 }, new double[] { 9 }) });
		MatlabSchedulerIntegration job = new MatlabSchedulerIntegration();
		job.setupJob(bean);
		try
		{
			// Even with the workspace shared, none of the four temporaries is left after the job.
			assertEquals(0, job.startJob());
			for (String temporary : new String[] { "mf_input_var", "mf_type_var", "mf_input_values_var", "mf_objectives_var" })
			{
				assertEquals(0.0, job.getMatlab().getScalar("exist('" + temporary + "')"), temporary);
			}
		}
		finally
		{
			job.disposeJob();
		}
		// Traced from the setup: name b, upper bound 4, npe 2 from the two concurrent evaluations,
		// two DOE designs, the constraint type, objective cost and prefix m2f. Then doe(2) gives
		// id 2, description second and its second input 0.4, and design 3's first objective array
		// gives 8.
		assertEquals("b 4 2 2 GREATERTHAN_TYPE cost m2f|2 second 0.4 8", Files.readString(dir.resolve("proxy.txt")));
	}
}
