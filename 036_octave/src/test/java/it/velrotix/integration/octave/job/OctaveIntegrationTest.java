/*
 * Tests the Octave job end to end against a real Octave. readNode writes a script and builds a
 * workflow in which one Octave node is wired through port mappings to input and output data nodes.
 * HostRuns then reads that workflow with the module's nodemanagers.list, builds the helper, sets
 * the job up and runs it. setupJob stores the helper in a field so the @AfterEach method can
 * delete the job directory. Other tests check validation, the Octave session on its own, the job's
 * six test steps, and the scheduler job built from a hand-made bean.
 */
package it.velrotix.integration.octave.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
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
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Octave jobs with the real Octave as the host joins them: the node read from a workflow through
 * the manager that the module's descriptor registers, its bean made by OctaveIntegrationHelper.
 */
class OctaveIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Stays null in tests that never call setupJob; deleteJobDir receives it either way.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * A workflow whose node (with these attributes) runs script.m on inputs X (2.5), V (1 2 3) and S (value as
	 * given) and has outputs Y (Double), T (String), W (double[]) and M (double[][]).
	 */
	private OctaveNode readNode(String attributes, String sValue, String script) throws Exception
	{
		// Written first, into the same directory that is handed to HostRuns.read, because the
		// node's mfile attribute names script.m.
		Files.writeString(dir.resolve("script.m"), script);
		// The placeholders are connector, data node id, data class and port name. Inputs use
		// connector 1 and outputs connector 3, and "[D" and "[[D" are the JVM names of double[]
		// and double[][].
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.workflow.NamePort\""
			+ " dataclassname=\"%s\" name=\"%s\"/></PORT_MAPPING>";
		// The first placeholder completes the class name as InputNode or OutputNode. The last one
		// carries extra attributes such as " value=\"2.5\"", or nothing for outputs.
		String data = "<NODE type=\"it.velrotix.procint.workflow.%sNode\" id=\"%d\" name=\"%s\" datatype=\"%s\"%s/>";
		// Each PORT_MAPPING's nodeid is the id of the data node with the same name: 2 to 4 for the
		// inputs and 5 to 8 for the outputs. A null sValue leaves S with no value attribute.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			OctaveNodeManager.class.getResource("/it/velrotix/integration/octave/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + OctaveNode.class.getName() + "\" id=\"1\" name=\"Octave1\""
			+ " mfile=\"script.m\" " + attributes + ">" + String.format(port, 1, 2, "java.lang.Double", "X")
			+ String.format(port, 1, 3, "[D", "V") + String.format(port, 1, 4, "java.lang.String", "S")
			+ String.format(port, 3, 5, "java.lang.Double", "Y") + String.format(port, 3, 6, "java.lang.String", "T")
			+ String.format(port, 3, 7, "[D", "W") + String.format(port, 3, 8, "[[D", "M") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "java.lang.Double", " value=\"2.5\"")
			+ String.format(data, "Input", 3, "V", "[D", " value=\"1 2 3\"")
			+ String.format(data, "Input", 4, "S", "java.lang.String", sValue == null ? "" : " value=\"" + sValue + "\"")
			+ String.format(data, "Output", 5, "Y", "java.lang.Double", "")
			+ String.format(data, "Output", 6, "T", "java.lang.String", "")
			+ String.format(data, "Output", 7, "W", "[D", "") + String.format(data, "Output", 8, "M", "[[D", "")
			+ "</GEOMETRY>", dir.toFile());
		return (OctaveNode) geometry.getNodeFromName("Octave1");
	}

	/** @return a job of the node set up as the host sets it up */
	private OctaveIntegration setupJob(OctaveNode node) throws Exception
	{
		// Stored before setUp, so the job directory is still cleaned up when setting up throws.
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	/** Runs the node's job as the host does. @return the output values by port name, and "status" */
	private Map<String, Object> run(OctaveNode node) throws Exception
	{
		return HostRuns.run(setupJob(node));
	}

	@Test
	void runsScriptWithEveryDataTypeInDebugMode() throws Exception
	{
		// Trace: X 2.5 times sum(V) 6 gives Y 15. W is V transposed and doubled, [2 4 6], and M
		// stacks V over -V into a 2 by 3 matrix. S holds an apostrophe, so the string must reach
		// Octave intact, and prj, named by prjvar, ends up holding the name of the temporary
		// directory.
		Map<String, Object> result = run(readNode("debug=\"true\" prjvar=\"prj\"", "it's",
			"Y = X * sum(V);\nT = [S ' in ' prj];\nW = 2 * V';\nM = [V; -V];\n"));
		assertEquals(0, result.get("status"));
		assertEquals(15.0, result.get("Y"));
		assertEquals("it's in " + dir.getFileName(), result.get("T"));
		assertArrayEquals(new double[] { 2, 4, 6 }, (double[]) result.get("W"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { -1, -2, -3 } }, (double[][]) result.get("M"));
		// The debug="true" attribute is what makes the job log each workspace assignment to the
		// stdout file under the job directory's log folder.
		String log = Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDOUT_FILENAME).toPath());
		assertTrue(log.contains("Set Vector Variable in Workspace: V = [1.0, 2.0, 3.0]"), log);
	}

	@Test
	void scriptErrorFailsWithOctaveMessage() throws Exception
	{
		OctaveNode node = readNode("", "s", "Y = no_such_thing + 1;\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		// Octave's own error text has to survive into the message of the exception that the run
		// throws.
		assertTrue(ex.getMessage().contains("'no_such_thing' undefined"), ex.getMessage());
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		// A null sValue leaves input S without a value, so the run fails with the localised
		// message followed by ": S".
		OctaveNode node = readNode("", null, "Y = 1;\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(OctaveNodeManager.getString("octave.error.missing.input.value") + ": S", ex.getMessage());
	}

	@Test
	void reservedWordAsVariableNameIsALogicError() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		// end is an Octave keyword, so using it as the user variable is reported by validate as
		// exactly one logic error.
		readNode("uservar=\"end\"", "s", "").validate(validator);
		assertEquals(1, validator.getErrors().size());
		assertTrue(validator.getErrors().get(0).toString().contains(
			OctaveNodeManager.getString("octave.error.illegal.name.iovar") + ": end"));
	}

	@Test
	void infiniteValuesCrossTheSessionBothWays() throws Exception
	{
		// The session is used directly, with no workflow or job; dispose in finally shuts it down
		// even when an assertion fails.
		Octave octave = new Octave();
		try
		{
			// Both infinities, placed around a finite value, must come back unchanged from the
			// session.
			double[] values = { Double.NEGATIVE_INFINITY, 1, Double.POSITIVE_INFINITY };
			octave.setVector("v", values);
			assertArrayEquals(values, octave.getVector("v"));
		}
		finally
		{
			octave.dispose();
		}
	}

	@Test
	void performsTheSixTestSteps() throws Exception
	{
		OctaveNode node = readNode("", "s", "");
		OctaveIntegration job = setupJob(node);
		try
		{
			// Step 0 reports that Octave is available, step 1 gives its version beginning with 7.,
			// and steps 2 to 5 exchange data.
			assertEquals(6, helper.getTestSet().length);
			assertEquals(OctaveNodeManager.getString("octave.label.process.is.available"), job.performJobTest(0));
			assertTrue(job.performJobTest(1).startsWith("7."), "version");
			// each exchange step lists what was sent and what was read back: the two must be the same
			for (int step = 2; step < 6; step++)
			{
				// The label is quoted so any regex characters in it are taken literally. With put
				// label P and get label G, a step text "P1 2G1 2" splits into "P1 2" and "1 2".
				// Dropping P from the first half gives "1 2", which equals the second half.
				String[] halves = job.performJobTest(step)
					.split(Pattern.quote(OctaveNodeManager.getString("octave.label.get.data")));
				assertEquals(halves[0].replace(OctaveNodeManager.getString("octave.label.put.data"), ""), halves[1]);
			}
		}
		finally
		{
			// Frees the job's session even when a step assertion fails.
			job.disposeJob();
		}
	}

	@Test
	void schedulerRunHandsTheProblemToTheBridge() throws Exception
	{
		// The two helper scripts from the test resources are copied into the bean's temporary
		// directory before the job starts.
		File temp = Files.createDirectories(dir.resolve("tmp")).toFile();
		for (String helperFile : new String[] { "mf_set_proxy.m", "mf_create_design.m" })
		{
			IOUtils.asciiFileFromInputStream(getClass().getResourceAsStream("/scheduler/" + helperFile), new File(temp, helperFile));
		}
		// The script reads the global MF_PROXY and writes selected fields to proxy.txt, which the
		// test reads at the end. Octave indexes from 1, so input_variables(2) is b and doe(2) is
		// the design with id 2.
		Files.writeString(dir.resolve("script.m"), "global MF_PROXY; p = MF_PROXY; f = fopen('proxy.txt', 'w');\n"
			+ "fprintf(f, '%s %g %d %d %s %s|', p.input_variables(2).name, p.input_variables(2).ubound, p.npe,"
			+ " numel(p.doe), p.constraints(1).type, p.octave2mf_prefix);\n"
			+ "fprintf(f, '%d %s %g %g', p.doe(2).id, p.doe(2).description, p.doe(2).input_values(2),"
			+ " p.designs(1).objectives(1)); fclose(f);\n");
		OptimizationProblem problem = new OptimizationProblem();
		problem.inputVars.add(new OptimizationProblem.InputVariable("a", 0, 1, 0, 0.5));
		problem.inputVars.add(new OptimizationProblem.InputVariable("b", -1, 4, 0, 2));
		problem.outputVars.add(new OptimizationProblem.Variable("f"));
		problem.constraints.add(new OptimizationProblem.Constraint("g", 1, 0.01));
		OctaveSchedulerJobBean bean = new OctaveSchedulerJobBean();
		bean.setJobDir(dir.toUri());
		bean.setJobLogDir(dir.toUri());
		bean.setTempDir(temp.toURI());
		bean.setMFile(dir.resolve("script.m").toUri());
		// Shows up in the proxy as npe 2.
		bean.setConcurrentEvaluations(2);
		bean.setOctave2mf_prefix("o2m");
		bean.setMf2octave_prefix("m2o");
		bean.setOptimizationProblem(problem);
		bean.setDoe(new OptimizationDesign[] { new OptimizationDesign(1, "first", new double[] { 0.1, 0.2 }, null, null, null),
			new OptimizationDesign(2, "second", new double[] { 0.3, 0.4 }, null, null, null) });
		// The proxy's designs(1).objectives(1) prints 8, so the objectives come from the fifth
		// constructor argument, not the fourth.
		bean.setDesigns(new OptimizationDesign[] { new OptimizationDesign(3, "done", new double[] { 0.5, 1 },
			new double[] { 7 }, new double[] { 8 }, new double[] { 9 }) });
		// Set up directly from the bean rather than through setupJob, so helper stays null in this
		// test.
		OctaveSchedulerIntegration job = new OctaveSchedulerIntegration();
		job.setupJob(bean);
		try
		{
			assertEquals(0, job.startJob());
		}
		finally
		{
			job.disposeJob();
		}
		// Trace: b with upper bound 4, npe 2, two designs in doe, the constraint type and prefix
		// o2m. Then come design 2 "second", its second input 0.4, and the first objective, 8, of
		// the one finished design.
		assertEquals("b 4 2 2 GREATERTHAN_TYPE o2m|2 second 0.4 8", Files.readString(dir.resolve("proxy.txt")));
	}
}
