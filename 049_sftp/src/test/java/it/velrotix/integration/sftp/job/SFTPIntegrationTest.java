/*
 * Each test starts a loopback SFTP server over a fresh root directory with a new RSA key pair,
 * builds an SFTP node from workflow XML, runs its job or test steps, then checks the server root,
 * the job directory, the status, the job log or the open session count. startServer sets root,
 * keyFile and server before every test. run sets helper and bean, so helper.getJobDir, jobLog and
 * bean are only usable after run. stopServer closes the server and hands helper to
 * HostRuns.deleteJobDir, even in tests that never ran a job and so left helper null.
 */
package it.velrotix.integration.sftp.job;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.sftp.SFTPTestServer;
import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.JobDispatcherTester;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the SFTP jobs as the host joins them against a real SFTP server on loopback: the node read
 * from a workflow through the manager that the module's descriptor registers, its bean made by
 * SFTPIntegrationHelper, then SFTPIntegration run or its test steps performed.
 */
class SFTPIntegrationTest
{
	/**
	 * Encrypts the generated private key; the key file test gives it to the node in ciphered form.
	 */
	private static final String PASSPHRASE = "key phrase";

	/**
	 * A fresh directory per test that holds the server root, id_rsa and authorized_keys, and is
	 * also the directory handed to HostRuns.read.
	 */
	@TempDir
	Path dir;

	private Path root;
	private Path keyFile;
	private SFTPTestServer server;
	/**
	 * Both stay null until run is called, because JUnit makes a new instance for each test.
	 */
	private IntegrationHelper<?> helper;
	private IntegrationJobBean bean;

	/** Writes the local files of a job into its job directory. */
	private interface JobFiles
	{
		/**
		 * Called by run after the helper exists and before setUp, so the files are in place when
		 * the job starts.
		 */
		void write(File jobDir) throws IOException;
	}

	@BeforeEach
	void startServer() throws Exception
	{
		root = Files.createDirectories(dir.resolve("root"));
		// The private key is written encrypted with PASSPHRASE, and the public key goes into the
		// authorized_keys file the server reads, which lets the key file test log in as tester.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		keyFile = dir.resolve("id_rsa");
		key.writePrivateKey(keyFile.toString(), PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		key.writePublicKey(dir.resolve("authorized_keys").toString(), "tester");
		// Port 0 makes the server pick a free port, and readNode writes that port into the node.
		server = new SFTPTestServer(root, 0, dir.resolve("authorized_keys"));
	}

	@AfterEach
	void stopServer() throws IOException
	{
		server.close();
		HostRuns.deleteJobDir(helper);
	}

	private static String cipher(String clear)
	{
		// The node's password and passphrase attributes take this form: the UTF-8 bytes encrypted,
		// then Base64-encoded.
		return Base64.encodeBytes(VelrotixPassport.encrypt(clear.getBytes(StandardCharsets.UTF_8)));
	}

	/** @return the node of a workflow holding it and an exit node it leads to, read as the host reads it */
	private SFTPNode readNode(String attributes, String transfers) throws Exception
	{
		// The SFTP node (id 1) leads from its connector 2 to connector 0 of the exit node (id 2).
		// The attributes are spliced raw inside single quotes, so a value must not contain a
		// quote, and the transfers become child elements of the node.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			SFTPNodeManager.class.getResource("/it/velrotix/integration/sftp/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + SFTPNode.class.getName() + "' id='1' name='SFTP1' hostname='localhost'"
			+ " port='" + server.getPort() + "' username='" + SFTPTestServer.USER + "' " + attributes + ">" + transfers
			+ "</NODE><NODE type='it.velrotix.procint.workflow.ExitNode' id='2' name='Exit'/>"
			+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/></GEOMETRY>", dir.toFile());
		return (SFTPNode) geometry.getNodeFromName("SFTP1");
	}

	private SFTPNode passwordNode(String attributes, String transfers) throws Exception
	{
		// Password authentication comes first, and the caller's attributes follow it inside the
		// same tag.
		return readNode("authtype='passwd' password='" + cipher(SFTPTestServer.PASSWORD) + "' " + attributes, transfers);
	}

	private static String transfer(String action, String local, String remote)
	{
		// Local is relative to the job directory; remote is a server path that may hold a wildcard
		// or end in "/".
		return "<sftp_transfer action='" + action + "' local='" + local + "' remote='" + remote + "'/>";
	}

	/** Writes the files, each holding its own name, below the directory. */
	private static void write(File dir, String... names) throws IOException
	{
		for (String name : names)
		{
			File file = new File(dir, name);
			// Creates the parent directories that nested names such as "outbox/a.txt" need.
			Files.createDirectories(file.getParentFile().toPath());
			// Each file holds its own name, so an assertion can tell which source file ended up
			// where.
			Files.writeString(file.toPath(), name);
		}
	}

	/** Runs the node's job as the host does, with the local files written into its job directory first. */
	private int run(SFTPNode node, JobFiles localFiles) throws Exception
	{
		// The helper comes first because it owns the job directory the local files are written
		// into before setUp builds the job.
		helper = HostRuns.helper(node);
		localFiles.write(helper.getJobDir());
		SFTPIntegration job = HostRuns.setUp(helper);
		// Kept for its design id, which names the unique remote directory.
		bean = job.getJobBean();
		return (Integer) HostRuns.run(job).get("status");
	}

	private String jobLog() throws IOException
	{
		// Only valid after run, because it reads log/stdout.log inside the job directory.
		return Files.readString(new File(helper.getJobDir(), "log/stdout.log").toPath());
	}

	@Test
	void putsAndGetsWildcardMatchesPuttingIntoTheDesignDirectory() throws Exception
	{
		write(root.toFile(), "outbox/a.txt", "outbox/b.txt", "outbox/c.dat");
		// With uniqueremotedir the PUT lands in /archive/design<designId>, not in /archive itself.
		// Only the two .csv files match, and notes.txt stays behind. The GET takes only the .txt
		// files, so c.dat is skipped.
		SFTPNode node = passwordNode("uniqueremotedir='true'",
			transfer("PUT", "data/*.csv", "/archive/") + transfer("GET", "inbox/", "/outbox/*.txt"));
		assertEquals(0, run(node, jobDir -> write(jobDir, "data/x1.csv", "data/x2.csv", "data/notes.txt")));
		File jobDir = helper.getJobDir();
		File design = root.resolve("archive/design" + bean.getDesignId()).toFile();
		assertEquals("data/x1.csv", Files.readString(new File(design, "x1.csv").toPath()));
		assertEquals("data/x2.csv", Files.readString(new File(design, "x2.csv").toPath()));
		assertEquals(2, design.list().length);
		// /archive holds just the design directory, so nothing was also put directly into
		// /archive.
		assertEquals(1, root.resolve("archive").toFile().list().length);
		assertEquals("outbox/a.txt", Files.readString(new File(jobDir, "inbox/a.txt").toPath()));
		assertEquals("outbox/b.txt", Files.readString(new File(jobDir, "inbox/b.txt").toPath()));
		assertEquals(2, new File(jobDir, "inbox").list().length);
	}

	@Test
	void getsADirectoryWithAFileWhoseNameEndsWithADot() throws Exception
	{
		// The name ends with a dot. The expected path inbox/outbox/v1. shows that a remote
		// directory is fetched as a directory of the same name below the local one.
		write(root.toFile(), "outbox/v1.", "outbox/a.txt");
		SFTPNode node = passwordNode("", transfer("GET", "inbox/", "/outbox/"));
		assertEquals(0, run(node, jobDir -> {}));
		assertEquals("outbox/v1.", Files.readString(new File(helper.getJobDir(), "inbox/outbox/v1.").toPath()));
	}

	@Test
	void putToARelativeRemotePathUsesOneSessionAndClosesIt() throws Exception
	{
		// A remote path without a leading "/" resolves against the login directory, which is the
		// server root here.
		SFTPNode node = passwordNode("", transfer("PUT", "data/x1.csv", "incoming/x1.csv"));
		assertEquals(0, run(node, jobDir -> write(jobDir, "data/x1.csv")));
		assertEquals("data/x1.csv", Files.readString(root.resolve("incoming/x1.csv")));
		// getOpenSessions waits up to 5 s, so a session that is still closing does not fail the
		// test.
		assertEquals(0, server.getOpenSessions());
	}

	@Test
	void getsWithAnEncryptedKeyFileAndItsPassphrase() throws Exception
	{
		write(root.toFile(), "report.txt");
		// The key file path is given as is, but the passphrase is ciphered like a password.
		SFTPNode node = readNode("authtype='keyfile' keyfile='" + keyFile + "' passphrase='" + cipher(PASSPHRASE) + "'",
			transfer("GET", "got.txt", "/report.txt"));
		assertEquals(0, run(node, jobDir -> {}));
		assertEquals("report.txt", Files.readString(new File(helper.getJobDir(), "got.txt").toPath()));
	}

	@Test
	void patternMatchingNothingFailsWithNothingToTransfer() throws Exception
	{
		write(root.toFile(), "outbox/a.txt");
		SFTPNode node = passwordNode("", transfer("GET", "inbox/", "/outbox/*.zip"));
		// The job fails with the no-transfers message, and the log names the pattern that matched
		// nothing.
		Exception ex = assertThrows(Exception.class, () -> run(node, jobDir -> {}));
		assertEquals(SFTPNodeManager.getString("sftp.message.notransfers"), ex.getMessage());
		assertTrue(jobLog().contains(SFTPNodeManager.getString("sftp.error.txfile.no.exists") + " - /outbox/*.zip"));
	}

	@Test
	void fileOverTheSizeLimitIsNotUploaded() throws Exception
	{
		// filesize 1 times unit 1024 gives a 1024-byte limit, so the 2048-byte file written below
		// exceeds it by 1024 bytes.
		SFTPNode node = passwordNode("filesize='1' filesizeunit='1024'", transfer("PUT", "big.bin", "/big.bin"));
		Exception ex = assertThrows(Exception.class,
			() -> run(node, jobDir -> Files.write(new File(jobDir, "big.bin").toPath(), new byte[2048])));
		// The message starts with the local file name, and the assertion below shows the file
		// never reached the server.
		assertEquals("big.bin " + SFTPNodeManager.getString("sftp.message.exceeds.size.upload"), ex.getMessage());
		assertFalse(Files.exists(root.resolve("big.bin")));
	}

	@Test
	void testStepsConnectListTheHomeAndDisconnect() throws Exception
	{
		write(root.toFile(), "home-file.txt");
		SFTPNode node = passwordNode("", transfer("GET", "a", "/a"));
		List<String> messages = new ArrayList<String>();
		// Records the level and text of each log record from JobDispatcherTester, so the test
		// steps' output can be checked as text.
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
		try
		{
			closeWhenDone(IntegrationUtils.RESOURCES.getString("integration.test.dialog"));
			new JobDispatcherTester(null, node).startTesterThread();
		}
		finally
		{
			// Removing the handler in finally stops it from collecting records of later tests,
			// even when the steps throw.
			logger.removeHandler(handler);
		}
		// The joined log is passed to each assertion as its message, so a failure shows the whole
		// step output.
		String log = String.join("\n", messages);
		assertFalse(log.contains("SEVERE"), log);
		assertTrue(log.contains(SFTPNodeManager.getString("sftp.message.login.ok")), log);
		assertTrue(log.contains("home-file.txt"), log);
		assertTrue(log.contains(SFTPNodeManager.getString("sftp.message.connection.closed")), log);
	}

	@Test
	void transferWithoutActionIsRefusedWhenTheNodeIsRead()
	{
		// The node is read reflectively, so the IllegalArgumentException from a transfer without
		// an action arrives wrapped in an InvocationTargetException.
		Exception ex = assertThrows(Exception.class, () -> passwordNode("", "<sftp_transfer local='a' remote='/a'/>"));
		assertInstanceOf(InvocationTargetException.class, ex);
		assertInstanceOf(IllegalArgumentException.class, ex.getCause());
	}

	@Test
	void validationAsksForThePasswordAndWarnsOfAMissingPassphrase() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		// Password authentication without a password gives exactly one error and nothing else.
		readNode("authtype='passwd'", transfer("GET", "a", "/a")).validate(validator);
		assertEquals(List.of("SFTP1: " + SFTPNodeManager.getString("sftp.error.missing.password")), validator.getErrors());
		validator = new LogicValidator();
		// A key file with no passphrase and no transfers gives one error for the missing
		// transfers, while the missing passphrase is only a warning.
		readNode("authtype='keyfile' keyfile='" + keyFile + "'", "").validate(validator);
		assertEquals(List.of("SFTP1: " + SFTPNodeManager.getString("sftp.error.missing.files")), validator.getErrors());
		assertEquals(List.of("SFTP1: " + SFTPNodeManager.getString("sftp.error.missing.passphrase")), validator.getWarnings());
	}
}
