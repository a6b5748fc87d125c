/*
 * Every test reads the same two-node workflow (an input attachment linked to an output attachment)
 * and runs one or both jobs in a shared job directory. run() creates the job from the node
 * manager's job class, so later assertions read the last job's log and context. Some tests build
 * InputAttachmentJob directly so they can add passed input files between setup and execute. The
 * checks cover the copy into the job and back, precedence of a passed file, fallback to the stored
 * file, and the failures when files are missing.
 */
package it.velrotix.integration.attachmentnodes.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.integration.attachmentnodes.workflow.OutputAttachmentNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the attachment jobs as the host joins them: the nodes read from a workflow through the
 * managers that the module's descriptor registers, each manager's job class set up on its node and
 * executed, both in one job directory of one design's process.
 */
class AttachmentJobsTest {

	/**
	 * Per-test folder: the workflow's directory, the target of the output copy.
	 */
	@TempDir
	Path dir;

	/**
	 * State set in readWorkflow and by run(); job always holds the last job created, which
	 * stdout() and the log checks read.
	 */
	private DefaultWorkflowGeometry geometry;
	private InputAttachmentNode input;
	private File jobDir;
	private AbstractJob job;
	/** One process per test: the stand-in's processes live as long as the JVM. */
	private String project;

	@BeforeEach
	void readWorkflow(TestInfo info) throws Exception {
		// Deck stores deck.dat and feeds Result through an edge from connector 2 to connector 0;
		// Result names the same file.
		geometry = HostRuns.read(AttachmentNodesUtils.class.getResource("/it/velrotix/integration/attachmentnodes/nodemanagers.list"),
				"<GEOMETRY><NODE type='" + InputAttachmentNode.class.getName() + "' id='1' name='Deck' attachment='deck.dat'/>"
						+ "<NODE type='" + OutputAttachmentNode.class.getName() + "' id='2' name='Result' FILE_ATTACCHMENT_ATTR='deck.dat'/>"
						+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/></GEOMETRY>",
				dir.toFile());
		input = (InputAttachmentNode) geometry.getNodeFromName("Deck");
		// Inside the test folder, so each test has its own job directory, shared by the jobs
		// within that test.
		jobDir = dir.resolve("job").toFile();
		project = info.getDisplayName();
	}

	/**
	 * Builds the job the way the host does, from the manager's job class and no-argument
	 * constructor, then sets it up on design "1" in this test's process.
	 */
	private EngineEndEvent run(Node node) throws Exception {
		job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, jobDir, "1", project);
		return job.execute();
	}

	/**
	 * Writes the node's stored attachment, creating its folder first.
	 */
	private void store(String text) throws Exception {
		Files.createDirectories(input.getDefAttachmentFile().getParentFile().toPath());
		Files.writeString(input.getDefAttachmentFile().toPath(), text);
	}

	/**
	 * Standard output of the last job, from its log folder.
	 */
	private String stdout() throws Exception {
		return Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath());
	}

	@Test
	void theStoredAttachmentGoesToTheJobAndBackToTheProcess() throws Exception {
		// The stored file must exist before the input job runs, since nothing is passed to it.
		store("load = 120.5\n");

		EngineEndEvent end = run(input);
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		assertEquals("load = 120.5\n", Files.readString(jobDir.toPath().resolve("deck.dat")));

		// The output job takes deck.dat from the job directory, copies it into the workflow
		// folder, and buffers the file under the node's name.
		end = run(geometry.getNodeFromName("Result"));
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		assertEquals("load = 120.5\n", Files.readString(dir.resolve("deck.dat")));
		assertEquals(new File(jobDir, "deck.dat"), job.getBPContext().getBufferVars().get("Result"));
		assertTrue(stdout().startsWith("Copying " + new File(jobDir, "deck.dat")), stdout());
	}

	@Test
	void theFirstFilePassedToTheProcessTakesThePlaceOfTheStoredOne() throws Exception {
		store("stored\n");
		Files.writeString(dir.resolve("passed.dat"), "passed\n");
		Files.writeString(dir.resolve("other.dat"), "other\n");
		job = new InputAttachmentJob();
		job.setup(input, jobDir, "1", project);
		// Two files are passed for Deck; only the first, passed.dat, takes the place of the stored
		// file.
		job.getBPContext().getInputFiles().put("Deck", new String[] { "passed.dat", "other.dat" });

		assertSame(Port.FILE_EXIT_PORT, job.execute().getExitPort());
		assertEquals("passed\n", Files.readString(jobDir.toPath().resolve("deck.dat")));
	}

	@Test
	void anUnreadablePassedFileFallsBackToTheStoredOneOrFails() throws Exception {
		job = new InputAttachmentJob();
		job.setup(input, jobDir, "1", project);
		// gone.dat is never created, so the job must fall back to the stored file written next,
		// before execute.
		job.getBPContext().getInputFiles().put("Deck", new String[] { "gone.dat" });
		store("stored\n");

		assertSame(Port.FILE_EXIT_PORT, job.execute().getExitPort());
		assertEquals("stored\n", Files.readString(jobDir.toPath().resolve("deck.dat")));
		// The log gives the missing file's canonical path, resolved against the workflow folder.
		assertTrue(stdout().startsWith(AttachmentNodesUtils.getString("input.attachment.missing.file") + " "
				+ dir.resolve("gone.dat").toFile().getCanonicalPath()), stdout());

		// With the stored file also gone, a fresh job from run() has no passed files and nothing
		// to copy, so it fails.
		Files.delete(input.getDefAttachmentFile().toPath());
		EngineEndEvent end = run(input);
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		// The first log message names the stored file's canonical path.
		assertEquals("ERROR: java.lang.Exception: " + AttachmentNodesUtils.getString("input.attachment.passed.file.not.found") + " "
				+ input.getDefAttachmentFile().getCanonicalPath(), job.getJobLog().getMessages().get(0));
	}

	@Test
	void anOutputWithoutItsFileInTheJobFails() throws Exception {
		// Nothing put deck.dat into the job directory, so the output job has no file to copy.
		EngineEndEvent end = run(geometry.getNodeFromName("Result"));

		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertEquals("ERROR: java.io.FileNotFoundException: " + AttachmentNodesUtils.getString("output.attachment.file.not.exists")
				+ " - deck.dat", job.getJobLog().getMessages().get(0));
		// A failed output leaves no deck.dat in the workflow folder.
		assertTrue(!dir.resolve("deck.dat").toFile().exists());
	}
}
