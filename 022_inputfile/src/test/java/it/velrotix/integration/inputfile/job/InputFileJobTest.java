/*
 * Runs the Input File node's job end to end. Each test builds a workflow of a node named Deck plus
 * input data nodes connected to it, and writes the template through Workflows.deck. It creates the
 * job class the node manager names through its no-argument constructor, sets it up in dir/job and
 * executes it. It then checks the end event's type and port, the deck written below dir/job, and
 * the job's stdout or stderr log.
 */
package it.velrotix.integration.inputfile.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputfile.Workflows;
import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run job as the start runs an engine node: setup on the node read from a workflow, then execute. */
class InputFileJobTest
{
	/**
	 * ISO-8859-1 and DOS termination decide the bytes and the \r\n line ends expected at 198.
	 */
	private static final String DECK = "<NODE type=\"it.velrotix.integration.inputfile.workflow.InputFileNode\" id=\"1\" name=\"Deck\""
			+ " charset=\"ISO-8859-1\" termination=\"DOS\" filename=\"deck.inp\"/>";

	@TempDir
	Path dir;

	private EngineEndEvent run(InputFileNode node) throws Exception
	{
		// The job class needs a public no-argument constructor and must be an AbstractJob, or
		// reflection or the cast fails.
		AbstractJob job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// The job works in dir/job, so the merged deck and the log directory land below it.
		job.setup(node, dir.resolve("job").toFile(), "1", "prj");
		EngineEndEvent end = job.execute();
		// Printing the job log only helps diagnose a failure; it does not change the returned
		// event.
		job.getJobLog().getMessages().forEach(System.out::println);
		return end;
	}

	@Test
	void runWritesEveryTagInTheNodesCharsetAndTerminationAndEndsOnTheFilePort() throws Exception
	{
		// The template mixes \n and \r\n and has a non-ASCII letter, so both the termination and
		// the charset are exercised.
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK
				+ Workflows.input(2, "X", "java.lang.Double", "2.5", "")
				+ Workflows.input(3, "P", "[D", "0.125 1 42", "dim0size=\"3\"") + "</GEOMETRY>", dir.toFile()),
				"t\u00e9te\nx = <VAR name=\"X\"/>\r\n"
				+ "p = <VAR name=\"P[0]\" format=\"0.000\"/> <VAR name=\"P[1]\" format=\"0.0\" separator=\",\"/> <CVAR name=\"P[2]\" format=\"%.2e\" />");
		EngineEndEvent end = run(node);
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		// Traced: X has no format and prints 2.5; P[0]=0.125 with 0.000 gives 0.125; P[1]=1 with
		// 0.0 and separator "," gives 1,0; the CVAR P[2]=42 with %.2e gives 4.20e+01; each line
		// ends in \r\n.
		assertEquals("t\u00e9te\r\nx = 2.5\r\np = 0.125 1,0 4.20e+01\r\n",
				new String(Files.readAllBytes(dir.resolve("job/deck.inp")), StandardCharsets.ISO_8859_1));
		File log = dir.resolve("job/log/stdout.log").toFile();
		// The stdout log must name the absolute path of the node's template file.
		assertTrue(Files.readString(log.toPath()).contains(node.getInputFile().getAbsolutePath()));
	}

	@Test
	void aTagWithoutItsEndFailsTheJobOnTheExceptionPort() throws Exception
	{
		// The VAR tag ends in ">" instead of "/>", so it is never closed.
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK
				+ Workflows.input(2, "X", "java.lang.Double", "2.5", "") + "</GEOMETRY>", dir.toFile()),
				"x = <VAR name=\"X\" format=\"0.0\">\n");
		EngineEndEvent end = run(node);
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		// The failure reason reaches stderr.log, not only the end event.
		assertTrue(Files.readString(dir.resolve("job/log/stderr.log")).contains("Tag without end"));
	}
}
