/*
 * Runs SSH jobs against one SSH server on loopback, started once for the class with a freshly
 * generated RSA key in its authorized keys. Each test writes its script into a temp folder and
 * builds a workflow with an SSH node and its data nodes. The workflow is read through the module's
 * node manager list. setUp hands the helper a stub engine job, then HostRuns builds the
 * SshIntegration that the test runs, kills or steps through. Secrets are put into node attributes
 * ciphered, as the node stores them. The job folder is deleted after each test.
 */
package it.velrotix.integration.ssh.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.sftp.SFTPTestServer;
import it.velrotix.integration.ssh.SshTestServer;
import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import nanoxml.XMLElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the SSH jobs as the host joins them against a real SSH server on loopback: the node read
 * from a workflow through the manager that the module's descriptor registers, its bean made by
 * SshIntegrationHelper (handed the engine's job, as the host does), then SshIntegration run,
 * killed or its test steps performed.
 */
class SshIntegrationTest
{
	/**
	 * Encrypts the private key written in startServer; the key-file test passes it, ciphered, as
	 * the node's passphrase.
	 */
	private static final String PASSPHRASE = "key phrase";

	/**
	 * Static because startServer fills it before any instance exists; the key files stay for the
	 * whole class, as the server does.
	 */
	@TempDir
	static Path keys;

	/**
	 * A fresh folder per test holds run.sh, the workflow files and the remote mount point, so
	 * remote() only sees this test's remote files.
	 */
	@TempDir
	Path dir;

	/**
	 * Shared by all tests; it is closed once in stopServer.
	 */
	private static SshTestServer server;
	/**
	 * Set by setUp so deleteJobDir can remove the job folder that test used.
	 */
	private IntegrationHelper<?> helper;

	@BeforeAll
	static void startServer() throws Exception
	{
		// A new 2048-bit RSA pair for each class run.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		// The private key is written encrypted, so a key-file login must decipher the node's
		// passphrase to use it.
		key.writePrivateKey(keys.resolve("id_rsa").toString(), PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		// The public key becomes the authorized_keys file that the server below accepts logins
		// against.
		key.writePublicKey(keys.resolve("authorized_keys").toString(), "tester");
		// Port 0 lets the server pick a free port, which tests read back through getPort.
		server = new SshTestServer(0, keys.resolve("authorized_keys"));
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.close();
	}

	@AfterEach
	void deleteJobDir()
	{
		// Clears the job folder so a later setUp cannot find files from an earlier run.
		HostRuns.deleteJobDir(helper);
	}

	private static String cipher(String clear)
	{
		// Ciphers as the node expects its password and passphrase: UTF-8 bytes, encrypted, then
		// Base64 text; SshGNodeEditorTest's clear reverses these steps.
		return Base64.encodeBytes(VelrotixPassport.encrypt(clear.getBytes(StandardCharsets.UTF_8)));
	}

	/** A node with inputs X (Double 2.5), S (String "it's") and outputs Y (Double), T (String), logging in as given. */
	private SshNode readNode(String login, String script) throws Exception
	{
		// The node's scriptfile attribute names this file as run.sh.
		Files.writeString(dir.resolve("run.sh"), script);
		// Template args: connector, id of the linked data node, data class simple name, port name;
		// inputs use connector 1 and outputs use connector 3.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// Template args: Input or Output, id, name, datatype, then an optional value attribute;
		// S's value uses double quotes because it holds an apostrophe.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		// The login fragment goes between username and remotemountpoint; idvar passes the design
		// id to the script as DESIGN_ID, and outfilename names the file the script writes
		// NAME=value lines into.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			SshNodeManager.class.getResource("/it/velrotix/integration/ssh/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + SshNode.class.getName() + "' id='1' name='Ssh1' hostname='localhost' port='"
			+ server.getPort() + "' username='" + SFTPTestServer.USER + "' " + login + " remotemountpoint='"
			+ dir.resolve("remote") + "' scriptfile='run.sh' idvar='DESIGN_ID' outfilename='out.env'>"
			+ String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='2.5'")
			+ String.format(data, "Input", 3, "S", "String", " value=\"it's\"")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (SshNode) geometry.getNodeFromName("Ssh1");
	}

	private SshNode passwordNode(String script) throws Exception
	{
		// Password login with the test server's password, ciphered.
		return readNode("authtype='PASSWD' password='" + cipher(SFTPTestServer.PASSWORD) + "'", script);
	}

	/** @return the node's job set up as the host sets it up, its helper handed the engine's job of the node */
	private SshIntegration setUp(SshNode node) throws Exception
	{
		// Kept in the field for the teardown.
		helper = HostRuns.helper(node);
		// Only the state set by setup is used; starting, killing and disposing the engine do
		// nothing here.
		AbstractJob engineJob = new AbstractJob() {
			public void startEngine() { }
			public void killEngine() { }
			public void disposeEngine() { }
		};
		engineJob.setup(node, helper.getJobDir(), "1", "project");
		// The helper gets the engine job before HostRuns.setUp builds the integration, the same
		// order the host uses.
		helper.setJob(engineJob);
		return HostRuns.setUp(helper);
	}

	/** @return the remote files of that name below the remote working directory */
	private Stream<Path> remote(String name) throws Exception
	{
		Path remote = dir.resolve("remote");
		// Files.walk throws on a missing start folder, so a job that never created the remote
		// folder gives an empty stream.
		return !Files.exists(remote) ? Stream.empty() : Files.walk(remote).filter(path -> path.getFileName().toString().equals(name));
	}

	@Test
	void runsTheScriptRemotelyWithInputsOutputsAndItsLog() throws Exception
	{
		// The script echoes its folder name to stdout, writes Y = X * 2 (2.5 gives 5) and T = S
		// plus the design id, then exits 3.
		SshIntegration job = setUp(passwordNode("echo \"started in $(basename \"$PWD\")\"\n"
			+ "awk \"BEGIN { print \\\"Y=\\\" $X * 2 }\" > out.env\necho \"T=$S $DESIGN_ID\" >> out.env\nexit 3\n"));
		// Read before the run so the expected T holds the same id the script saw as DESIGN_ID.
		String designId = job.getJobBean().getDesignId();
		Map<String, Object> result = HostRuns.run(job);
		assertEquals(5.0, result.get("Y"));
		assertEquals("it's " + designId, result.get("T"));
		// The script's exit code 3 comes back under "status" and does not make the run fail.
		assertEquals(3, result.get("status"));
		// The remote script's stdout is kept in the job's log folder, in the file named by the
		// resource.
		File log = new File(helper.getJobDir(), "log/" + SshNodeManager.getString("ssh.appl.remote.logout.name"));
		assertEquals("started in proc\n", Files.readString(log.toPath()));
		// The folder holding out.env, relative to the mount point, shows where the script ran.
		Path proc = dir.resolve("remote").relativize(remote("out.env").findFirst().get().getParent());
		assertEquals("VELROTIX", proc.getName(0).toString());
		// Elements 2 to 4 of the path; element 1 is skipped and not checked.
		assertEquals("1/Ssh1_1/proc", proc.subpath(2, 5).toString());
	}

	@Test
	void putsTheInputFileNodesFilesAndGetsTheOutputFileNodesFiles() throws Exception
	{
		// The geometry starts with the SSH managers, and the file-transfer managers are added so
		// the In and Out nodes can be parsed.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			SshNodeManager.class.getResource("/it/velrotix/integration/ssh/nodemanagers.list"), dir.toFile());
		geometry.getNodeLibrary().addURL(
			TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"));
		Files.writeString(dir.resolve("run.sh"), "cat data/a.txt data/sub/b.txt > both.txt\nmkdir res\ncp both.txt res/c.txt\n");
		XMLElement xml = new XMLElement();
		// In (id 1) feeds the folder "data" to Ssh1 over the first edge; Out (id 3) takes back
		// every *.txt and the folder res over the second. There are no data ports, so the XML is
		// parsed here instead of through readNode.
		xml.parseString("<GEOMETRY><NODE type='it.velrotix.integration.transfile.workflow.TransFileNode' id='1' name='In'>"
			+ "<TRANSFER_FILE fileName='data'/></NODE><NODE type='" + SshNode.class.getName() + "' id='2' name='Ssh1'"
			+ " hostname='localhost' port='" + server.getPort() + "' username='" + SFTPTestServer.USER + "' authtype='PASSWD'"
			+ " password='" + cipher(SFTPTestServer.PASSWORD) + "' remotemountpoint='" + dir.resolve("remote") + "'"
			+ " scriptfile='run.sh'/><NODE type='it.velrotix.integration.transfile.workflow.TransFileNode' id='3' name='Out'>"
			+ "<TRANSFER_FILE fileName='*.txt'/><TRANSFER_FILE fileName='res'/></NODE>"
			+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/><EDGE from='2' fromconnector='2' to='3' toconnector='0'/>"
			+ "</GEOMETRY>");
		geometry.parseGeometryElement(xml, null);
		SshIntegration job = setUp((SshNode) geometry.getNodeFromName("Ssh1"));
		File jobDir = helper.getJobDir();
		// Inputs are written only after setUp, because the job folder comes from the helper;
		// data/sub checks that a nested folder is put with its contents.
		new File(jobDir, "data/sub").mkdirs();
		Files.writeString(new File(jobDir, "data/a.txt").toPath(), "a\n");
		Files.writeString(new File(jobDir, "data/sub/b.txt").toPath(), "b\n");
		assertEquals(0, HostRuns.run(job).get("status"));
		// both.txt comes back through the *.txt pattern, and res/c.txt inside the transferred
		// folder res.
		assertEquals("a\nb\n", Files.readString(new File(jobDir, "both.txt").toPath()));
		assertEquals("a\nb\n", Files.readString(new File(jobDir, "res/c.txt").toPath()));
	}

	@Test
	void passwordLoginRunsWithAKeyFileLeftFromKeyFileLogin() throws Exception
	{
		// A keyfile attribute is present but authtype is PASSWD, so the run must log in by
		// password and not need the key's passphrase.
		SshIntegration job = setUp(readNode("authtype='PASSWD' password='" + cipher(SFTPTestServer.PASSWORD) + "' keyfile='"
			+ keys.resolve("id_rsa") + "'", "echo Y=1 > out.env\necho T=t >> out.env\n"));
		assertEquals(0, HostRuns.run(job).get("status"));
	}

	@Test
	void aRefusedLoginFailsWithTheServersAnswer() throws Exception
	{
		SshIntegration job = setUp(readNode("authtype='PASSWD' password='" + cipher("wrong") + "'", "exit 0\n"));
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(job));
		// The message comes from the SSH library's failed login and passes through unchanged.
		assertTrue(ex.getMessage().startsWith("Auth fail"), ex.getMessage());
	}

	@Test
	void outputMissingFromTheOutputFileFailsWithTheNodeMessage() throws Exception
	{
		// Only Y is written, so the missing T gives the node's message formatted with that name.
		SshIntegration job = setUp(passwordNode("echo Y=1 > out.env\n"));
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(job));
		assertEquals(String.format(SshNodeManager.getString("ssh.error.no.output.value"), "T"), ex.getMessage());
	}

	@Test
	void killStopsTheRemoteScriptThroughTheDriver() throws Exception
	{
		// If the kill reaches the remote script during its 20 s sleep, the file "late" is never
		// created.
		SshIntegration job = setUp(passwordNode("sleep 20\ntouch late\n"));
		// HostRuns.run blocks, so it runs on another thread; checked exceptions are wrapped
		// because the supplier cannot throw them.
		CompletableFuture<Map<String, Object>> run = CompletableFuture.supplyAsync(() -> {
			try
			{
				return HostRuns.run(job);
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		// Waits up to 100 × 100 ms = 10 s for the remote driver's pid file, so the kill comes
		// after the remote side has started; the kill is sent even if the wait ends without it.
		for (int i = 0; i < 100 && !remote(SshNodeManager.getString("ssh.job.driver.pid")).findAny().isPresent(); i++)
		{
			Thread.sleep(100);
		}
		job.killJob();
		// The killed run ends with an exception, well before the script's 20 s sleep would end.
		assertThrows(ExecutionException.class, () -> run.get(10, TimeUnit.SECONDS));
		assertFalse(remote("late").findAny().isPresent());
	}

	@Test
	void testStepsLogInWithAnEncryptedKeyFileListTheHomeAndDisconnect() throws Exception
	{
		// Key-file login with the encrypted private key and its ciphered passphrase.
		SshIntegration job = setUp(readNode("authtype='KEYFILE' keyfile='" + keys.resolve("id_rsa") + "' passphrase='"
			+ cipher(PASSPHRASE) + "'", "exit 0\n"));
		// The helper offers three test steps even with no job, used by index 0 to 2 below.
		assertEquals(3, new SshIntegrationHelper(null).getTestSet().length);
		assertTrue(job.performJobTest(0).contains(SshNodeManager.getString("ssh.message.login.ok")));
		// Step 1 lists the login's home folder, whose listing is expected to include pom.xml.
		assertTrue(job.performJobTest(1).contains("pom.xml"));
		// Step 2 returns only the closed message and one line separator.
		assertEquals(SshNodeManager.getString("ssh.message.connection.closed") + System.lineSeparator(), job.performJobTest(2));
	}
}
