/*
 * Tests the project-file job end to end without a running host: the manager registered in the
 * module's list reads a node from XML. The manager's job class is then built by reflection and set
 * up on a job directory before execute is called. Each test checks the end type and exit port of
 * the returned event, and the job's log messages. The success case also checks the copied tree and
 * the stdout file; the failure case also checks the stderr file. The job field keeps the last job
 * so its log can be read after execute.
 */
package it.velrotix.integration.projectfile.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.projectfile.workflow.ProjectFileNode;
import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the project file job as the host joins it: the node read from a workflow through the manager
 * that the module's descriptor registers, then the manager's job class set up on it and executed.
 */
class ProjectFileJobTest {

	@TempDir
	Path dir;

	private AbstractJob job;

	private ProjectFileNode readNode() throws Exception {
		// The workflow holds only the project-file node with verbose='false'; its files directory
		// comes from the node, not from this XML.
		return (ProjectFileNode) HostRuns.read(
				ProjectFileNodeManager.class.getResource("/it/velrotix/integration/projectfile/nodemanagers.list"),
				"<GEOMETRY><NODE type='" + ProjectFileNode.class.getName() + "' id='1' name='ProjectFile1' verbose='false'/></GEOMETRY>",
				dir.toFile()).getNodeFromName("ProjectFile1");
	}

	private EngineEndEvent run(ProjectFileNode node, File jobDir) throws Exception {
		// The job class must have a public no-argument constructor, and the node's manager must be
		// an IntegrationNodeManager.
		job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// setup must come before execute; it binds the node and the job directory to this job.
		job.setup(node, jobDir, "1", "projectfile-test");
		return job.execute();
	}

	@Test
	void copiesTheProjectTreeAndOpensItsPermissions() throws Exception {
		ProjectFileNode node = readNode();
		// Creates a mesh subfolder; resolveSibling then puts params.txt at the root of the files
		// directory, beside mesh.
		Path files = Files.createDirectories(node.getProjectFilesDir().toPath().resolve("mesh"));
		Files.writeString(files.resolveSibling("params.txt"), "alpha=1\n");
		Files.writeString(files.resolve("grid.dat"), "1 2 3\n");
		File jobDir = dir.resolve("job").toFile();

		EngineEndEvent end = run(node, jobDir);

		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		assertEquals("alpha=1\n", Files.readString(new File(jobDir, "params.txt").toPath()));
		assertEquals("1 2 3\n", Files.readString(new File(jobDir, "mesh/grid.dat").toPath()));
		// The copied file is executable in the job directory, which shows the permissions were
		// opened after copying.
		assertTrue(new File(jobDir, "mesh/grid.dat").canExecute());
		assertEquals(List.of(), job.getJobLog().getMessages());
		String stdout = Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath());
		// Both files are counted: params.txt at the root plus grid.dat under mesh make 2.
		assertTrue(stdout.startsWith("Copying 2 files to " + jobDir), stdout);
	}

	@Test
	void anEmptySetOnlyWarns() throws Exception {
		ProjectFileNode node = readNode();
		// the folder that the node makes when it is validated
		Files.createDirectories(node.getProjectFilesDir().toPath());

		EngineEndEvent end = run(node, dir.resolve("job").toFile());

		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.FILE_EXIT_PORT, end.getExitPort());
		assertEquals(List.of("WARNING: " + ProjectFileNodeManager.getString("projectfile.error.projectfile.no.exists") + " - **/*"),
				job.getJobLog().getMessages());
	}

	@Test
	void aCopyFailureEndsOnTheExceptionPort() throws Exception {
		ProjectFileNode node = readNode();
		Files.createDirectories(node.getProjectFilesDir().toPath());
		Files.writeString(node.getProjectFilesDir().toPath().resolve("params.txt"), "alpha=1\n");
		// an older, non-empty folder of that name in the job directory cannot be replaced by the file
		Files.createDirectories(dir.resolve("job/params.txt/keep"));
		// A modification time of the epoch makes the folder older than the freshly written source
		// file.
		dir.resolve("job/params.txt").toFile().setLastModified(0);

		EngineEndEvent end = run(node, dir.resolve("job").toFile());

		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		// Ant's warning reaches the job log and the stderr file; the failure ends the log
		List<String> messages = job.getJobLog().getMessages();
		// Exactly two messages, in order: the warning that was raised, then the error that ended
		// the run.
		assertEquals(2, messages.size(), messages.toString());
		assertTrue(messages.get(0).startsWith("WARNING: Attempt to copy "), messages.get(0));
		assertTrue(messages.get(1).startsWith("ERROR: Failed to copy "), messages.get(1));
		// The stderr file holds the same text as the warning, without its "WARNING: " prefix.
		assertTrue(Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDERR_FILENAME).toPath())
				.startsWith(messages.get(0).substring("WARNING: ".length())));
	}
}
