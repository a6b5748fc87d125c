/*
 * Reads a support file node from workflow XML through the manager that the module's list
 * registers, then builds the manager's job class by reflection, sets it up and executes it. One
 * test checks that files and whole folder trees are copied into the job directory and that a
 * missing source is logged only as a warning. The other checks that a copy which cannot be made
 * ends the job on the exception port. The job is kept in a field so the assertions can read its
 * log and log directory after the run.
 */
package it.velrotix.integration.supportfile.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the support file job as the host joins it: the node read from a workflow through the manager
 * that the module's descriptor registers, then the manager's job class set up on it and executed.
 */
class SupportFileJobTest {

	@TempDir
	Path dir;

	private AbstractJob job;

	/**
	 * Each path becomes one SUPPORT_FILE element of a single node named SupportFile1, which is
	 * then looked up by that name.
	 */
	private SupportFileNode readNode(String... files) throws Exception {
		StringBuilder xml = new StringBuilder("<GEOMETRY><NODE type='" + SupportFileNode.class.getName()
				+ "' id='1' name='SupportFile1'>");
		for (String file : files) {
			xml.append("<SUPPORT_FILE filename='").append(file).append("'/>");
		}
		DefaultWorkflowGeometry geometry = HostRuns.read(
				SupportFileNodeManager.class.getResource("/it/velrotix/integration/supportfile/nodemanagers.list"),
				xml.append("</NODE></GEOMETRY>").toString(), dir.toFile());
		return (SupportFileNode) geometry.getNodeFromName("SupportFile1");
	}

	private EngineEndEvent run(SupportFileNode node, File jobDir) throws Exception {
		// The job class needs a public no-argument constructor, because getConstructor() with no
		// arguments is what is used.
		job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, jobDir, "1", "supportfile-test");
		return job.execute();
	}

	@Test
	void copiesFilesAndFolderTreesAndSkipsMissingOnes() throws Exception {
		// The nested sub folder makes the copy of mesh prove that it carries a whole tree, not
		// just its top level.
		Path src = Files.createDirectories(dir.resolve("src/mesh/sub"));
		Files.writeString(dir.resolve("src/params.txt"), "alpha=1\n");
		Files.writeString(src.resolve("x.dat"), "1 2 3\n");
		String missing = dir.resolve("src/missing.txt").toString();
		// There are three sources: a file, a folder and a path that was never created.
		SupportFileNode node = readNode(dir.resolve("src/params.txt").toString(), dir.resolve("src/mesh").toString(), missing);
		File jobDir = dir.resolve("job").toFile();

		EngineEndEvent end = run(node, jobDir);

		// A missing source does not fail the run, and the job still ends on the file exit port.
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		assertEquals("alpha=1\n", Files.readString(new File(jobDir, "params.txt").toPath()));
		assertEquals("1 2 3\n", Files.readString(new File(jobDir, "mesh/sub/x.dat").toPath()));
		// The log holds exactly one message, the warning for the missing path, so the two sources
		// that were copied add no log entries.
		assertEquals(List.of("WARNING: " + SupportFileNodeManager.getString("supportfile.error.supportfile.no.exists")
				+ " - " + missing), job.getJobLog().getMessages());
		// The copied folder is reported on stdout by its destination path inside the job
		// directory.
		String stdout = Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath());
		assertTrue(stdout.contains(SupportFileNodeManager.getString("supportfile.message.support.file.copied") + ": "
				+ new File(jobDir, "mesh").getAbsolutePath()), stdout);
	}

	@Test
	void copyFailureEndsOnTheExceptionPort() throws Exception {
		Files.writeString(dir.resolve("params.txt"), "alpha=1\n");
		// a non-empty folder of that name in the job directory cannot be replaced by the file
		Files.createDirectories(dir.resolve("job/params.txt/keep"));
		SupportFileNode node = readNode(dir.resolve("params.txt").toString());

		EngineEndEvent end = run(node, dir.resolve("job").toFile());

		// The copy failure ends the job as failed on the exception port, not the file exit port.
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		String message = "java.lang.Exception: " + SupportFileNodeManager.getString("supportfile.error.copy.failed");
		// The single log entry is the exception's text with the ERROR prefix, and stderr begins
		// with that same text.
		assertEquals(List.of("ERROR: " + message), job.getJobLog().getMessages());
		assertTrue(Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDERR_FILENAME).toPath()).startsWith(message));
	}
}
