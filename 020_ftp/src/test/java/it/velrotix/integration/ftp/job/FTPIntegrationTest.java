/*
 * Drives the FTP node end to end against a loopback FTPTestServer, started fresh for each test on
 * a free port over a temporary root. Each test builds a one-node workflow as XML and lets HostRuns
 * read it, make the helper and set up the FTPIntegration job. It then checks the job's status or
 * exception, the files on both sides and the job's stdout log. The helper field is set by run()
 * and is read afterwards for the job directory and by stopServer to delete it, so a test must run
 * its job before looking at job-side files.
 */
package it.velrotix.integration.ftp.job;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.ftp.FTPTestServer;
import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.JobDispatcherTester;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the FTP jobs as the host joins them against a real FTP server on loopback: the node read
 * from a workflow through the manager that the module's descriptor registers, its bean made by
 * FTPIntegrationHelper, then FTPIntegration run or its test steps performed.
 */
class FTPIntegrationTest
{
	/**
	 * JUnit gives each test its own directory; it holds the server root and is the directory
	 * HostRuns reads the workflow with.
	 */
	@TempDir
	Path dir;

	private Path root;
	private FTPTestServer server;
	/**
	 * Set by run() so that assertions and stopServer can reach the job directory; bean is kept for
	 * its design id.
	 */
	private IntegrationHelper<?> helper;
	private IntegrationJobBean bean;

	/** Writes the local files of a job into its job directory. */
	private interface JobFiles
	{
		void write(File jobDir) throws IOException;
	}

	@BeforeEach
	void startServer() throws Exception
	{
		// Absolute remote paths in the tests resolve against this directory, e.g. /outbox/a.txt is
		// root/outbox/a.txt.
		root = Files.createDirectories(dir.resolve("root"));
		// Port 0 lets the listener take any free port; node() later asks the server for the one it
		// got.
		server = new FTPTestServer(root, 0);
	}

	@AfterEach
	void stopServer()
	{
		server.close();
		// Deletes the job directory of whichever job the test last set up.
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * Ciphers a password the way the node's password attribute holds it: VelrotixPassport
	 * encryption of the UTF-8 bytes, then Base64.
	 */
	private static String cipher(String clear)
	{
		return Base64.encodeBytes(VelrotixPassport.encrypt(clear.getBytes(StandardCharsets.UTF_8)));
	}

	/** @return the node of a workflow holding it and an exit node it leads to, read as the host reads it */
	private FTPNode readNode(String attributes, String transfers) throws Exception
	{
		// A workflow of the FTP node (id 1) with its connector 2 wired to an exit node, parsed
		// with the managers the module's nodemanagers.list registers so that the node class
		// resolves as in the host.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			FTPNodeManager.class.getResource("/it/velrotix/integration/ftp/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + FTPNode.class.getName() + "' id='1' name='FTP1' " + attributes + ">" + transfers
			+ "</NODE><NODE type='it.velrotix.procint.workflow.ExitNode' id='2' name='Exit'/>"
			+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/></GEOMETRY>", dir.toFile());
		return (FTPNode) geometry.getNodeFromName("FTP1");
	}

	private FTPNode node(String attributes, String transfers) throws Exception
	{
		// Puts the connection to the server under test first; the test's own attributes follow, so
		// they can add settings such as createdirs.
		return readNode("hostname='localhost' port='" + server.getPort() + "' username='" + FTPTestServer.USER
			+ "' password='" + cipher(FTPTestServer.PASSWORD) + "' " + attributes, transfers);
	}

	private static String transfer(String action, String local, String remote, String type)
	{
		// The transfer type is stored as its localized label, so the key suffix (binary or ascii)
		// is looked up rather than written literally.
		return "<ftp_transfer action='" + action + "' local='" + local + "' remote='" + remote + "' transftype='"
			+ FTPNodeManager.getString("ftp.label.transfer." + type) + "'/>";
	}

	/** Writes the files, each holding its own name, below the directory. */
	private static void write(File dir, String... names) throws IOException
	{
		for (String name : names)
		{
			// Each file's content is its own relative path, e.g. outbox/a.txt holds
			// "outbox/a.txt", so a transferred file shows by its content which source it came
			// from.
			File file = new File(dir, name);
			Files.createDirectories(file.getParentFile().toPath());
			Files.writeString(file.toPath(), name);
		}
	}

	/** Runs the node's job as the host does, with the local files written into its job directory first. */
	private int run(FTPNode node, JobFiles localFiles) throws Exception
	{
		// The helper comes first because its job directory is where the local files must be before
		// setUp builds the job.
		helper = HostRuns.helper(node);
		localFiles.write(helper.getJobDir());
		FTPIntegration job = HostRuns.setUp(helper);
		bean = job.getJobBean();
		// The status entry of the run's output map; 0 is what the tests expect on success.
		return (Integer) HostRuns.run(job).get("status");
	}

	private String jobLog() throws IOException
	{
		return Files.readString(new File(helper.getJobDir(), "log/stdout.log").toPath());
	}

	@Test
	void putsAndGetsWildcardMatchesPuttingIntoTheDesignDirectory() throws Exception
	{
		write(root.toFile(), "outbox/a.txt", "outbox/b.txt", "outbox/c.dat", "tree/sub/d.txt");
		// With uniqueremotedir the PUT target gets a design subdirectory; the *.txt GET must skip
		// c.dat, and the GET of /tree/ copies that directory whole.
		FTPNode node = node("uniqueremotedir='true'", transfer("PUT", "data/*.csv", "/archive/", "binary")
			+ transfer("GET", "inbox/", "/outbox/*.txt", "ascii") + transfer("GET", "copy/", "/tree/", "binary"));
		assertEquals(0, run(node, jobDir -> write(jobDir, "data/x1.csv", "data/x2.csv", "data/notes.txt")));
		File jobDir = helper.getJobDir();
		// The design directory is named from the job bean's design id, e.g. archive/design42 for
		// id 42.
		File design = root.resolve("archive/design" + bean.getDesignId()).toFile();
		assertEquals("data/x1.csv", Files.readString(new File(design, "x1.csv").toPath()));
		assertEquals("data/x2.csv", Files.readString(new File(design, "x2.csv").toPath()));
		assertEquals(2, design.list().length);
		assertEquals("outbox/a.txt", Files.readString(new File(jobDir, "inbox/a.txt").toPath()));
		assertEquals("outbox/b.txt", Files.readString(new File(jobDir, "inbox/b.txt").toPath()));
		assertEquals(2, new File(jobDir, "inbox").list().length);
		// The downloaded directory keeps its own name below the local target: /tree/ lands in
		// copy/tree/.
		assertEquals("tree/sub/d.txt", Files.readString(new File(jobDir, "copy/tree/sub/d.txt").toPath()));
		assertTrue(jobLog().startsWith("<HTML>"));
		assertTrue(jobLog().contains(FTPNodeManager.getString("ftp.message.upload.complete")));
	}

	@Test
	void putToARelativeRemotePathCreatesItsDirectoriesInTheHome() throws Exception
	{
		// A remote path without a leading slash is taken relative to the user's home, the server
		// root, and the local directory data/ arrives as incoming/new/data with its subdirectory
		// in.
		FTPNode node = node("", transfer("PUT", "data/", "incoming/new/", "binary"));
		assertEquals(0, run(node, jobDir -> write(jobDir, "data/x1.csv", "data/in/x2.csv")));
		assertEquals("data/x1.csv", Files.readString(root.resolve("incoming/new/data/x1.csv")));
		assertEquals("data/in/x2.csv", Files.readString(root.resolve("incoming/new/data/in/x2.csv")));
	}

	@Test
	void withoutCreateDirsAMissingRemoteDirectoryFailsTheUpload() throws Exception
	{
		// With createdirs='false' the job does not make /missing/, so the PUT fails with the
		// interrupted-upload message and the root stays without it.
		FTPNode node = node("createdirs='false'", transfer("PUT", "x1.csv", "/missing/", "ascii"));
		Exception ex = assertThrows(Exception.class, () -> run(node, jobDir -> write(jobDir, "x1.csv")));
		assertTrue(ex.getMessage().startsWith(FTPNodeManager.getString("ftp.message.transfer.interrupted.upload")),
			ex.getMessage());
		assertFalse(Files.exists(root.resolve("missing")));
	}

	@Test
	void patternMatchingNothingFailsWithNothingToTransfer() throws Exception
	{
		write(root.toFile(), "outbox/a.txt");
		// *.zip matches nothing in /outbox/, which holds only a.txt; the job fails with the
		// no-transfers message and logs the pattern after the no-exists error.
		FTPNode node = node("", transfer("GET", "inbox/", "/outbox/*.zip", "ascii"));
		Exception ex = assertThrows(Exception.class, () -> run(node, jobDir -> {}));
		assertEquals(FTPNodeManager.getString("ftp.message.notransfers"), ex.getMessage());
		assertTrue(jobLog().contains(FTPNodeManager.getString("ftp.error.txfile.no.exists") + " - /outbox/*.zip"));
	}

	@Test
	void fileOverTheSizeLimitIsNotTransferred() throws Exception
	{
		Files.write(root.resolve("big.bin"), new byte[2048]);
		// A limit of 1 at unit 1024 is exceeded by the 2048-byte files on both sides; the PUT
		// comes first, and its exceeds-size message, prefixed by the file name, is the one thrown.
		FTPNode node = node("filesize='1' filesizeunit='1024'",
			transfer("PUT", "big.bin", "/up/big.bin", "binary") + transfer("GET", "got.bin", "/big.bin", "binary"));
		Exception ex = assertThrows(Exception.class,
			() -> run(node, jobDir -> Files.write(new File(jobDir, "big.bin").toPath(), new byte[2048])));
		assertEquals("big.bin " + FTPNodeManager.getString("ftp.message.exceeds.size.upload"), ex.getMessage());
		assertFalse(Files.exists(root.resolve("up/big.bin")));
	}

	@Test
	void aWrongPasswordFailsTheLogin() throws Exception
	{
		// readNode is called directly so that the password attribute can carry the cipher of a
		// wrong password.
		FTPNode node = readNode("hostname='localhost' port='" + server.getPort() + "' username='" + FTPTestServer.USER
			+ "' password='" + cipher("wrong") + "'", transfer("GET", "a", "/a", "ascii"));
		Exception ex = assertThrows(Exception.class, () -> run(node, jobDir -> {}));
		assertTrue(ex.getMessage().startsWith(FTPNodeManager.getString("ftp.message.authentication.failed")),
			ex.getMessage());
	}

	@Test
	void killingAJobInForkModeLogsTheStopAndLeavesTheJVMRunning() throws Exception
	{
		helper = HostRuns.helper(node("", transfer("GET", "a", "/a", "ascii")));
		FTPIntegration job = HostRuns.setUp(helper);
		// The job is set up but never run; switching its bean to FORK_MODE before killJob takes
		// the fork-mode kill path, which must write the process-killed message to the job log.
		job.getJobBean().setMode(JobDispatcher.ExecutionMode.FORK_MODE);
		job.killJob();
		assertTrue(jobLog().contains(FTPNodeManager.getString("ftp.error.process_killed")));
	}

	@Test
	void testStepsConnectListTheHomeAndDisconnect() throws Exception
	{
		write(root.toFile(), "home-file.txt");
		FTPNode node = node("", transfer("GET", "a", "/a", "ascii"));
		List<String> messages = new ArrayList<String>();
		// Collects each record of the tester's logger as its level followed by its message, so a
		// SEVERE record anywhere shows up in the joined text.
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getLevel() + " " + record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger logger = Logger.getLogger(JobDispatcherTester.class.getName());
		logger.addHandler(handler);
		// Arranges for the test dialog, found by its localized title, to be closed when the test
		// is done; the returned flag tells whether it stayed open until then.
		AtomicBoolean stayed = closeWhenDone(IntegrationUtils.RESOURCES.getString("integration.test.dialog"));
		try
		{
			// Runs the test steps of connecting, listing and disconnecting against the server.
			new JobDispatcherTester(null, node).startTesterThread();
		}
		finally
		{
			// Removing the handler in finally keeps later tests from logging into this list.
			logger.removeHandler(handler);
		}
		// the test's window stays until Close
		assertTrue(stayed.get());
		String log = String.join("\n", messages);
		assertFalse(log.contains("SEVERE"), log);
		assertTrue(log.contains(FTPNodeManager.getString("ftp.message.login.ok")), log);
		// The home listing must show the file written into the root.
		assertTrue(log.contains("home-file.txt"), log);
		assertTrue(log.contains(FTPNodeManager.getString("ftp.message.closed")), log);
	}

	@Test
	void nodeWithoutPortIsReadWithFTPsPortAndValidationAsksForServerAndUser() throws Exception
	{
		// No port attribute and an empty host: the node reads port 21, and with no username, no
		// server and no transfers the validator reports these three, in this order, each prefixed
		// by the node name.
		FTPNode node = readNode("hostname=''", "");
		assertEquals(21, node.getPort());
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("FTP1: " + FTPNodeManager.getString("ftp.error.missing.username"),
			"FTP1: " + FTPNodeManager.getString("ftp.error.missing.server"),
			"FTP1: " + FTPNodeManager.getString("ftp.error.missing.files")), validator.getErrors());
	}
}
