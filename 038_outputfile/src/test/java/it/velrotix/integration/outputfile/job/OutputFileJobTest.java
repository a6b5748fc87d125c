/*
 * Runs the output-file job on node OutputFile1 of the shared test workflow, as the engine would. A
 * report is written as solver.out into a job directory. Each test reads the end event's exit port
 * and the extracted outputs, which are collected by port name. The shared rules cover Energy,
 * relative to "Total energy"; Disp[0], by absolute position; and Disp[2], in a block tagged uz.
 * Tests add rules for Disp[1] and Stress, or feed a bad cell or no file, to reach the exception
 * port.
 */
package it.velrotix.integration.outputfile.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.outputfile.Workflows;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job run as the start runs an engine node, on a report in its job directory. */
class OutputFileJobTest {

	/**
	 * With the report's tokens counted from 1, row 6, column 2 is 0.1. The block rule finds the uz
	 * column one line below "Displacements", which gives 3.5.
	 */
	private static final String RULES = "<RULE id=\"3\" name=\"Energy\" index=\"-1\" type=\"relative\" string=\"Total energy\" ocr=\"1\" row=\"0\" col=\"1\"/>"
			+ "<RULE id=\"4\" name=\"Disp\" index=\"0\" type=\"absolute\" row=\"6\" col=\"2\"/>"
			+ "<RULE id=\"4\" name=\"Disp\" index=\"2\" type=\"block\" string=\"Displacements\" ocr=\"1\" tag=\"uz\" tagocr=\"1\" row=\"1\" col=\"0\"/>";

	@TempDir
	Path dir;

	/**
	 * Filled by run with each output port's name and extracted value, so the tests can look values
	 * up as "Energy", "Disp" and "Stress".
	 */
	private final Map<String, Object> outputs = new HashMap<String, Object>();
	/**
	 * Kept after run so the tests can read the job log.
	 */
	private OutputFileJob job;

	/** Runs OutputFile1 of the workflow in a job directory holding the report under the name report (none if null). */
	private Port run(String rules, String report) throws Exception {
		// The node's filename attribute is the name the job looks for inside its job directory.
		WorkflowGeometry geometry = Workflows.load(Workflows.workflow("filename=\"solver.out\"", rules), dir.toFile());
		File jobDir = Files.createDirectories(dir.resolve("job")).toFile();
		// A null report leaves the directory empty, which is how the missing-file case arises.
		if (report != null) {
			Files.writeString(jobDir.toPath().resolve("solver.out"), report);
		}
		job = new OutputFileJob();
		job.setup(geometry.getNodeFromName("OutputFile1"), jobDir, "1", "test");
		EngineEndEvent end = job.execute();
		// Output ports are cast to NamePort to key the map by name.
		for (Map.Entry<DataPort, Object> output : job.getOutputDataPorts().entrySet()) {
			outputs.put(((NamePort) output.getKey()).getName(), output.getValue());
		}
		return end.getExitPort();
	}

	@Test
	void runExtractsEachValueAndEndsOnTheFileExit() throws Exception {
		Port exit = run(RULES + "<RULE id=\"4\" name=\"Disp\" index=\"1\" type=\"relative\" string=\"uy\" ocr=\"1\" row=\"1\" col=\"0\"/>"
				+ "<RULE id=\"5\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"3\"/>", Workflows.REPORT);

		assertEquals(Port.FILE_EXIT_PORT, exit);
		// "1.2345E+03" in the report parses to 1234.5.
		assertEquals(1234.5, outputs.get("Energy"));
		assertArrayEquals(new double[] { 0.1, -0.25, 3.5 }, (double[]) outputs.get("Disp"));
		assertEquals(250.0, outputs.get("Stress"));
	}

	@Test
	void anArrayElementWithoutRuleIsNaN() throws Exception {
		// No rule is given for Disp[1], so the middle element must become NaN while the others are
		// still extracted.
		run(RULES + "<RULE id=\"5\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"3\"/>", Workflows.REPORT);

		assertArrayEquals(new double[] { 0.1, Double.NaN, 3.5 }, (double[]) outputs.get("Disp"));
	}

	@Test
	void aScalarThatIsNoNumberEndsOnTheExceptionPort() throws Exception {
		// Column 4 of row 7, "Max stress: 250.0 MPa", is "MPa", so Stress has no numeric value.
		Port exit = run(RULES + "<RULE id=\"5\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"4\"/>", Workflows.REPORT);

		assertEquals(Port.EXCEPTION_PORT, exit);
		assertTrue(job.getJobLog().getMessages().get(0).endsWith("No value could be extracted for: Stress"),
				job.getJobLog().getMessages().toString());
	}

	@Test
	void aMissingFileEndsOnTheExceptionPort() throws Exception {
		Port exit = run(RULES, null);

		assertEquals(Port.EXCEPTION_PORT, exit);
		// The message quotes the full path the job looked for: the job directory plus the node's
		// filename.
		assertTrue(job.getJobLog().getMessages().get(0).contains("Output file not found: " + dir.resolve("job/solver.out")));
	}
}
