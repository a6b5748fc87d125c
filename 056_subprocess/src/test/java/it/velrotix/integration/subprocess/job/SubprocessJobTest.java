/*
 * Runs a Subprocess node over the project scale.prj, whose Calculator gives Y = X * K + 1, the way
 * the host runs its engine job. Each node builder rewrites the project and reads a node. Its loop
 * type is 0 for a single run, 1 for a conditional loop and 2 for a foreach loop, and the condition
 * position is 0 for before the run and 1 for after it. run() sets up a new SubprocessJob, executes
 * it and collects the outputs by port name, plus the end type and exit port. The job field keeps
 * the last run, so loopJob() and the job log can be inspected afterwards.
 */
package it.velrotix.integration.subprocess.job;

import static it.velrotix.integration.subprocess.SubprocessProjects.data;
import static it.velrotix.integration.subprocess.SubprocessProjects.edge;
import static it.velrotix.integration.subprocess.SubprocessProjects.expressions;
import static it.velrotix.integration.subprocess.SubprocessProjects.port;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.subprocess.SubprocessProjects;
import it.velrotix.integration.subprocess.job.loopjob.SubprocessLoopJob;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.procint.engine.BPContext;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.SessionContext;
import it.velrotix.util.Resources;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Subprocess node's job as the host runs it (its engine job, SubprocessJob, making the bean
 * through the node's helper and running SubprocessIntegration in this VM), on a workflow project
 * whose Calculator computes Y = X * K + 1.
 */
@Timeout(60)
class SubprocessJobTest
{
	/**
	 * Every port of the test nodes uses this class.
	 */
	private static final String SP = SubprocessPort.class.getName();

	@TempDir
	Path dir;

	/**
	 * Replaced by each run(); it holds the latest job.
	 */
	private SubprocessJob job;

	/**
	 * A node of the loop type and condition position with inputs X (data node A) and kName (data node
	 * G) and output yName (B); vectors ([D) are foreach ports.
	 */
	private SubprocessNode node(int type, int position, String xClass, String x, String kName, String kClass, String k, String yName) throws Exception
	{
		// Rewritten on each call, with introspection.
		SubprocessProjects.project(dir.toFile(), true);
		// A vector X ("[D") makes both X and the output foreach ports, so a foreach loop collects
		// one output per element.
		String xForeach = "[D".equals(xClass) ? " looptype='foreach'" : "";
		return SubprocessProjects.read(dir.toFile(), "document='scale.prj' loopsCounter='10' type.loop='" + type + "' loop.condition.position='" + position + "'",
			port(1, 2, SP, xClass, "X", xForeach) + port(1, 3, SP, kClass, kName, "[D".equals(kClass) ? " looptype='foreach'" : "")
			+ port(3, 4, SP, xClass, yName, xForeach) + "</NODE>" + data("Input", 2, "A", xClass, x) + data("Input", 3, "G", kClass, k)
			+ data("Output", 4, "B", xClass, null) + edge(2, 2, 1, 1) + edge(3, 2, 1, 1) + edge(1, 3, 4, 0));
	}

	private SubprocessNode node(int type, int position, String xClass, String x, String k) throws Exception
	{
		// The usual case: input K from data node G, output Y.
		return node(type, position, xClass, x, "K", "java.lang.Double", k, "Y");
	}

	/** Runs the node's engine job. @return the output values by port name, and the end type under "end" */
	private Map<String, Object> run(SubprocessNode node, BPContext context) throws Exception
	{
		job = new SubprocessJob();
		File jobDir = dir.resolve("job").toFile();
		// Without a context the job sets up its own; with one, the run nests below it.
		if (context == null)
		{
			// The project name is the temp folder's name; aJobNestedTooDeepIsRefused looks up the
			// session by the same name.
			job.setup(node, jobDir, "1", dir.getFileName().toString());
		}
		else
		{
			job.setup(node, jobDir, "1", dir.getFileName().toString(), context);
		}
		// Failures show up as the end type ENGINE_FAILED, not as an exception, which
		// mistakesFailTheJobWithTheSubprocessError relies on.
		EngineEndEvent end = job.execute();
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<DataPort, Object> output : job.getOutputDataPorts().entrySet())
		{
			// Output values are keyed by the node's output port names, so an inner Y is read under
			// "Y".
			result.put(((NamePort) output.getKey()).getName(), output.getValue());
		}
		result.put("end", end.getType());
		result.put("port", end.getExitPort());
		return result;
	}

	private SubprocessLoopJob loopJob()
	{
		return ((SubprocessIntegration) job.getProcess()).getSubprocessLoopJob();
	}

	@Test
	void singleRunGivesTheInnerOutputsOneLevelDeeper() throws Exception
	{
		// X = 4, K = 3 gives 4 * 3 + 1 = 13.
		SubprocessNode node = node(0, 0, "java.lang.Double", "4.0", "3.0");
		expressions(node, "", "");
		Map<String, Object> result = run(node, null);
		assertEquals(13.0, result.get("Y"));
		assertEquals(Port.EXIT_PORT, result.get("port"));
		assertEquals("Done", loopJob().getBpExitPort().getName());
		// The inner workflow runs one nesting level below the job.
		assertEquals(1, loopJob().getSubprocessEngine().getBPContext().getNestedLevel());
	}

	@Test
	void conditionalLoopFeedsTheOutputBackWhileTheConditionHolds() throws Exception
	{
		SubprocessNode node = node(1, 0, "java.lang.Double", "1.0", "2.0");
		// Checked before each run, with X = 1 and K = 2: Y = 3, then 7, then 15, and the check
		// after three runs ends the loop.
		expressions(node, "_loopCounter < 3", "X = Y;");
		assertEquals(15.0, run(node, null).get("Y"));
		assertEquals(3, loopJob().getLoopCounter());
		// each run's context is one level below the job, however many runs there were
		assertEquals(1, loopJob().getSubprocessEngine().getBPContext().getNestedLevel());
	}

	@Test
	void loopStopsAtItsLimitAndChecksTheConditionBeforeOrAfterTheRun() throws Exception
	{
		SubprocessNode node = node(1, 0, "java.lang.Double", "1.0", "2.0");
		node.setMaxLoopsLimit(2);
		expressions(node, "true", "X = Y;");
		// The condition always holds, so the limit stops the loop after 2 runs: Y = 3, then X = 3
		// gives 7.
		assertEquals(7.0, run(node, null).get("Y"));
		expressions(node, "false", "");
		// A false check before the first run means no run at all, so there is no Y.
		assertNull(run(node, null).get("Y"));
		node.setLoopConditionPosition(SubprocessNode.AFTER_KEY);
		// Checked after the run, one run always happens: Y = 1 * 2 + 1 = 3.
		assertEquals(3.0, run(node, null).get("Y"));
	}

	@Test
	void aLoopCheckedAfterTheRunClosesItsLogWithTheCompletedEntry() throws Exception
	{
		SubprocessNode node = node(1, 1, "java.lang.Double", "1.0", "2.0");
		// The expected 7 means the condition holds once: after the first run (Y = 3), X becomes 3
		// and a second run gives 7.
		expressions(node, "_loopCounter < 1", "X = Y;");
		assertEquals(7.0, run(node, null).get("Y"));
		SubprocessIntegration process = (SubprocessIntegration) job.getProcess();
		// The loop's log file is named after the node and lies in the job's log folder.
		String log = Files.readString(new File(process.resolve(process.getJobBean().getJobLogDir()), "Sub.html").toPath());
		assertTrue(log.contains(Resources.shared.getString("designbatchlog.label.processgroup.completed")), log);
	}

	@Test
	void foreachRunsOncePerElementAndCollectsTheOutputs() throws Exception
	{
		// X = [1, 2, 3] and K = 2 give 3, 5 and 7, one run per element.
		SubprocessNode node = node(2, 0, "[D", "1 2 3", "2.0");
		expressions(node, "", "");
		assertArrayEquals(new double[] { 3, 5, 7 }, (double[]) run(node, null).get("Y"));
	}

	@Test
	void mistakesFailTheJobWithTheSubprocessError() throws Exception
	{
		// Each mistake below must log this message first.
		String failed = "ERROR: " + SubprocessNodeManager.getString("subprocess.error");
		// an input the inner workflow lacks
		SubprocessNode node = node(0, 0, "java.lang.Double", "4.0", "Z", "java.lang.Double", "3.0", "Y");
		expressions(node, "", "");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
		assertEquals(failed, job.getJobLog().getMessages().get(0));
		// foreach vectors of different lengths
		node = node(2, 0, "[D", "1 2 3", "K", "[D", "1 2", "Y");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
		assertEquals(failed, job.getJobLog().getMessages().get(0));
		// an output the inner workflow lacks, in a single run and in a loop
		node = node(0, 0, "java.lang.Double", "4.0", "K", "java.lang.Double", "3.0", "W");
		expressions(node, "", "");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
		// The same missing output, now inside a conditional loop.
		node.setTypeLoop(1);
		expressions(node, "_loopCounter < 2", "");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
		// a loop condition that gives no boolean, checked before or after the run
		node = node(1, 0, "java.lang.Double", "1.0", "2.0");
		// The condition gives a number instead of a boolean.
		expressions(node, "_loopCounter + 1", "");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
		node.setLoopConditionPosition(SubprocessNode.AFTER_KEY);
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, null).get("end"));
	}

	@Test
	void aJobNestedTooDeepIsRefused() throws Exception
	{
		SubprocessNode node = node(0, 0, "java.lang.Double", "4.0", "3.0");
		expressions(node, "", "");
		// The session's top context for the same project name and id "1" that run() sets up.
		BPContext top = SessionContext.getSession(dir.getFileName().toString()).getBPContext("1");
		int limit = SubprocessNodeManager.getNodePreferences().getAllowedNestingLevels();
		// A context below the top one, built with the allowed nesting levels from the preferences;
		// running the job in it must be refused with the nesting message.
		BPContext deep = new BPContext(top, "deep", node.getWorkflowGeometry(), 1, dir.resolve("deep").toFile(), dir.resolve("deeplog").toFile(),
			dir.toFile(), null, limit);
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(node, deep).get("end"));
		assertEquals("ERROR: " + SubprocessNodeManager.getString("subprocess.max.nested.level.error"), job.getJobLog().getMessages().get(0));
	}
}
