/*
 * Tests the file transfer job against files left by a previous job. It covers copy and move by
 * glob patterns, a pattern with no match, flattened folders, no previous run and a missing base
 * directory. readNode() stores the geometry in a field that runPrevious() needs, so it must be
 * called first. run() stores the job so each test can read its directory, log and log files after
 * execute().
 */
package it.velrotix.integration.transfile.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the transfer job as the host joins it: the workflow read through the manager that the module's
 * descriptor registers, the job of the node before it run first in the same process, then the
 * manager's job class set up on the transfer node and executed.
 */
class TransferFileJobTest {

	/**
	 * Holds both the previous job's directory and the transfer job's directory, each created under
	 * it.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by readNode and used by runPrevious to find the Source node.
	 */
	private DefaultWorkflowGeometry geometry;
	/**
	 * Set by run so the assertions can reach the job's directories and log.
	 */
	private AbstractJob job;

	/** The job of the node before: it leaves a.txt, b.txt, sub/c.dat and sub/d.dat in its job directory. */
	public static class PreviousJob extends AbstractJob {
		@Override
		public void startEngine() throws Exception {
			// The sub folder must exist before sub/c.dat and sub/d.dat are written. Each file's
			// content is its own relative name, so later checks show where a file came from.
			Files.createDirectories(getJobDir().toPath().resolve("sub"));
			for (String name : new String[] { "a.txt", "b.txt", "sub/c.dat", "sub/d.dat" }) {
				Files.writeString(getJobDir().toPath().resolve(name), name);
			}
			// Ending on the file exit port marks a normal finish.
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
		}

		@Override
		public void killEngine() {
		}

		@Override
		public void disposeEngine() {
		}
	}

	/** A workflow Source -> TransFile1, TransFile1 with these attributes and TRANSFER_FILE children. */
	private TransFileNode readNode(String attributes, String transfers) throws Exception {
		// Source is also a transfer node; the edge from its connector 2 to connector 0 of
		// TransFile1 makes it the node before, whose job directory the transfer reads.
		geometry = HostRuns.read(
				TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"),
				"<GEOMETRY><NODE type='" + TransFileNode.class.getName() + "' id='1' name='Source'/>"
				+ "<NODE type='" + TransFileNode.class.getName() + "' id='2' name='TransFile1' " + attributes + ">"
				+ transfers + "</NODE><EDGE from='1' fromconnector='2' to='2' toconnector='0'/></GEOMETRY>", dir.toFile());
		return (TransFileNode) geometry.getNodeFromName("TransFile1");
	}

	/** Runs the previous node's job in this test's process. @return its job directory */
	private Path runPrevious() throws Exception {
		PreviousJob previous = new PreviousJob();
		// Set up on the Source node with its own directory, separate from the transfer job's.
		previous.setup(geometry.getNodeFromName("Source"), dir.resolve("previous").toFile(), "1", dir.getFileName().toString());
		previous.execute();
		return previous.getJobDir().toPath();
	}

	private EngineEndEvent run(Node node) throws Exception {
		// The job class comes from the node's manager and is built with its no-argument
		// constructor, as the host does.
		job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, dir.resolve("job").toFile(), "1", dir.getFileName().toString());
		return job.execute();
	}

	@Test
	void copiesAndMovesFromThePreviousJobAndWarnsOfAPatternWithoutMatch() throws Exception {
		TransFileNode node = readNode("verbose='true'", "<TRANSFER_FILE fileName='*.txt' move='false'/>"
				+ "<TRANSFER_FILE fileName='sub/**' move='true'/><TRANSFER_FILE fileName='*.csv'/>");
		Path previous = runPrevious();

		EngineEndEvent end = run(node);

		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		Path jobDir = job.getJobDir().toPath();
		for (String name : new String[] { "a.txt", "b.txt", "sub/c.dat", "sub/d.dat" }) {
			assertEquals(name, Files.readString(jobDir.resolve(name)));
		}
		// a.txt stays behind after the copy, while the move takes sub and its files away.
		assertTrue(Files.exists(previous.resolve("a.txt")));
		assertFalse(Files.exists(previous.resolve("sub")));
		String warning = TransFileNodeManager.getString("transfile.error.txfile.no.exists") + " - *.csv";
		// A pattern without a match only warns: the message goes to the job log and to the stderr
		// file, and the run still ends on the file exit port.
		assertEquals(List.of("WARNING: " + warning), job.getJobLog().getMessages());
		assertEquals(warning + "\n", Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDERR_FILENAME).toPath()));
		String stdout = Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath());
		// The first pattern copies a.txt and b.txt, hence 2 files.
		assertTrue(stdout.startsWith("Copying 2 files to " + jobDir), stdout);
	}

	@Test
	void flattenFromTheNodeXmlDropsTheFolders() throws Exception {
		TransFileNode node = readNode("flatten='true'", "<TRANSFER_FILE fileName='sub/*.dat'/>");
		runPrevious();

		run(node);

		// The content sub/c.dat shows the file is the one from the sub folder, now at the top of
		// the job directory.
		assertEquals("sub/c.dat", Files.readString(job.getJobDir().toPath().resolve("c.dat")));
		assertFalse(Files.exists(job.getJobDir().toPath().resolve("sub")));
	}

	@Test
	void withoutAJobBeforeItOnlyWarns() throws Exception {
		// No runPrevious here, so Source has no job directory.
		TransFileNode node = readNode("", "<TRANSFER_FILE fileName='*.txt'/>");

		EngineEndEvent end = run(node);

		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		// The missing source directory is a warning naming the previous node, not a failure.
		assertEquals(List.of("WARNING: " + TransFileNodeManager.getString("transfile.error.no.src.dir") + " - Source"),
				job.getJobLog().getMessages());
	}

	@Test
	void baseDirMissingInThePreviousJobEndsOnTheExceptionPort() throws Exception {
		TransFileNode node = readNode("basedir='nosuch'", "<TRANSFER_FILE fileName='*.txt'/>");
		Path previous = runPrevious();

		EngineEndEvent end = run(node);

		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		// A base directory missing in the previous job fails the run and logs its full path.
		assertEquals(List.of("ERROR: " + previous.resolve("nosuch") + " does not exist."), job.getJobLog().getMessages());
	}
}
