/*
 * Runs whole Output Template jobs through the host's run helpers and checks what they return. run
 * builds a workflow from the given node attributes and rules, loads it against the temp directory,
 * makes a helper for the node, writes the report into that helper's job directory and runs the
 * set-up job, returning its result map. The tests check the extracted values, the tail and decimal
 * settings, and the failures on a missing file or a missing value. Because run stores the helper
 * it made, deleteJobDir after each test removes the job directory of the last run only.
 */
package it.velrotix.integration.outputtemplate.job;

import static it.velrotix.integration.outputtemplate.Workflows.REPORT;
import static it.velrotix.integration.outputtemplate.Workflows.REPORT_RULES;
import static it.velrotix.integration.outputtemplate.Workflows.rule;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.outputtemplate.Workflows;
import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Output Template job as the host joins it: the node read from a workflow through the module's
 * descriptor, its bean made by OutputTemplateIntegrationHelper, the job reading the file of the template's
 * name in the job directory.
 */
class OutputTemplateIntegrationTest {

	@TempDir
	Path dir;

	/**
	 * Reassigned by every run, so a test that runs twice leaves the second run's helper here for
	 * the later checks and for deleteJobDir.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir() {
		HostRuns.deleteJobDir(helper);
	}

	/** Reads the node, writes the report as the solver would into its job directory and runs the job. */
	private Map<String, Object> run(String attributes, String report, String... rules) throws Exception {
		// The template named by templatefile has to exist beside the workflow for the load; the
		// rules read the solver.out written into the job directory below, not this file.
		Files.writeString(dir.resolve("solver.out"), "template");
		OutputTemplateNode node = (OutputTemplateNode) Workflows.load(Workflows.workflow(
				"templatefile='solver.out' charset='US-ASCII' " + attributes, rules), dir.toFile())
				.getNodeFromName("OutputTemplate1");
		helper = HostRuns.helper(node);
		// A null report leaves the job directory without solver.out, which is how the missing-file
		// failure is produced.
		if (report != null) {
			Files.writeString(new File(helper.getJobDir(), "solver.out").toPath(), report);
		}
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void extractsANumberAStringARowAndABlock() throws Exception {
		// fork='false' gives local mode for this helper; the lines below flip the flag on the same
		// node and build a second helper to see fork mode.
		Map<String, Object> result = run("fork='false'", REPORT, REPORT_RULES);
		assertEquals(0, result.get("status"));
		assertEquals(1234.5, result.get("Energy"));
		assertEquals("converged", result.get("Status"));
		assertArrayEquals(new double[] { 0.1, -0.25, 3.5 }, (double[]) result.get("Disp"));
		assertArrayEquals(new double[][] { { 11, 12, 13 }, { 21, 22, 23 } }, (double[][]) result.get("Stress"));
		OutputTemplateNode node = (OutputTemplateNode) helper.getApplicationNode();
		assertEquals(JobDispatcher.ExecutionMode.LOCAL_MODE, helper.getExecutionMode());
		node.setFork(true);
		assertEquals(JobDispatcher.ExecutionMode.FORK_MODE, HostRuns.helper(node).getExecutionMode());
	}

	@Test
	void tailReadsTheLastLinesOnlyAndCommaDecimalsAreRead() throws Exception {
		String report = "Total energy = 1,5\n" + "iteration 2\n" + "Total energy = 2,5\n";
		// The parsing rule's class name closes its own quote so that a decimalseparator attribute
		// follows it in the rule's XML, which lets '1,5' be read as 1.5.
		String rule = rule("Energy", "Total energy", 0, 0, "DefaultScalarParsingRule' decimalseparator='44'");
		// With tail 0 the first energy line gives 1.5; with tail 2 only the last two lines,
		// 'iteration 2' and 'Total energy = 2,5', are searched, so the rule finds 2.5.
		assertEquals(1.5, run("tail='0'", report, rule).get("Energy"));
		assertEquals(2.5, run("tail='2'", report, rule).get("Energy"));
	}

	@Test
	void aMissingFileOrValueFailsTheJob() throws Exception {
		// The message only has to start with the file-not-found text, so details may follow it.
		Exception missing = assertThrows(Exception.class, () -> run("", null, REPORT_RULES));
		assertTrue(missing.getMessage().startsWith(OutputTemplateNodeManager.getString("outputtemplate.error.file.not.found")));
		// Renaming Stresses to Strains removes the text the Stress rule anchors on; the job then
		// fails with the general processing message alone.
		Exception notFound = assertThrows(Exception.class, () -> run("", REPORT.replace("Stresses", "Strains"), REPORT_RULES));
		assertEquals(OutputTemplateNodeManager.getString("outputtemplate.error.processing.template"), notFound.getMessage());
		// helper now belongs to the failed second run, whose stderr log begins with the failing
		// variable's name.
		String errors = Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDERR_FILENAME).toPath());
		assertTrue(errors.startsWith("Stress: "), errors);
	}
}
