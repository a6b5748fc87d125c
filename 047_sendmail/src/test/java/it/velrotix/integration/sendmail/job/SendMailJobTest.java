/*
 * Runs SendMailJob against a GreenMail SMTP server that starts on a free loopback port before each
 * test and stops after it. Each test builds a workflow from XML in which a TransFile node with
 * three patterns feeds the mail node, then writes the mail body. run sets up a fresh job in
 * step/job and returns the port the job ended on. The test then reads back the received messages,
 * the job log, the session context and the files under step/job/log. Tests that send twice reuse
 * one node and one session, so the session limits apply across both runs.
 */
package it.velrotix.integration.sendmail.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.sendmail.SendMailTestServer;
import it.velrotix.integration.sendmail.workflow.SendMailNode;
import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** The job run as the start runs an engine node, sending to a real SMTP server on loopback. */
@Timeout(60)
class SendMailJobTest
{
	/**
	 * JUnit creates and removes this directory for each test, and its name is passed to the job as
	 * the project.
	 */
	@TempDir
	Path dir;

	private SendMailTestServer server;
	private File jobDir;
	/**
	 * Set by run and read by log and the session checks, so those are meaningful only after a run.
	 */
	private SendMailJob job;

	@BeforeEach
	void startServer() throws Exception
	{
		// Port 0 lets the server take any free port, which node() reads back through getPort.
		server = new SendMailTestServer(0);
		jobDir = Files.createDirectories(dir.resolve("step/job")).toFile();
		Files.writeString(dir.resolve("step/job/a.txt"), "alpha");
		Files.createDirectories(dir.resolve("step/job/data"));
		Files.writeString(dir.resolve("step/job/data/b.csv"), "1,2");
	}

	@AfterEach
	void stopServer()
	{
		server.close();
	}

	/**
	 * @return the node Mail of a workflow where it has those attributes, a body, and the file node Files
	 *         (patterns *.txt, data/*.csv, none.dat) joined to its input file connector
	 */
	private SendMailNode node(String attributes) throws Exception
	{
		// The second argument is the workflow directory; the TransFile descriptor is added so the
		// Files node's type can be resolved.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			SendMailNodeManager.class.getResource("/it/velrotix/integration/sendmail/nodemanagers.list"), dir.toFile());
		geometry.getNodeLibrary().addURL(
			TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"));
		XMLElement xml = new XMLElement();
		// The sender is XML-escaped and reads Node <node@localhost>, and the two recipients make
		// the server keep two copies of each mail. The EDGE joins connector 2 of Files to input
		// connector 1 of Mail.
		xml.parseString("<GEOMETRY><NODE type=\"" + SendMailNode.class.getName() + "\" id=\"1\" name=\"Mail\" smtp=\"localhost\" port=\""
			+ server.getPort() + "\" from=\"Node &lt;node@localhost&gt;\" to=\"a@localhost, b@localhost\" subject=\"Results\" " + attributes + "/>"
			+ "<NODE type=\"it.velrotix.integration.transfile.workflow.TransFileNode\" id=\"2\" name=\"Files\">"
			+ "<TRANSFER_FILE fileName=\"*.txt\"/><TRANSFER_FILE fileName=\"data/*.csv\"/><TRANSFER_FILE fileName=\"none.dat\"/></NODE>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/></GEOMETRY>");
		geometry.parseGeometryElement(xml, null);
		SendMailNode node = (SendMailNode) geometry.getNodeFromName("Mail");
		// The body file's directory may not exist yet, so it is created before the body is
		// written.
		node.getBodyFile().getParentFile().mkdirs();
		Files.writeString(node.getBodyFile().toPath(), "Design done.\n");
		return node;
	}

	/** Runs the node's job for the design in the session of this test. @return the port it ends on */
	private Port run(SendMailNode node, String design) throws Exception
	{
		job = new SendMailJob();
		// The last argument is the temp directory's name, which the subject later shows as the
		// project.
		job.setup(node, jobDir, design, dir.getFileName().toString());
		// Only the exit port of the end event is kept.
		return job.execute().getExitPort();
	}

	private String log() throws Exception
	{
		// toString joins the log messages into one string, so a substring check can find any one
		// of them.
		return job.getJobLog().getMessages().toString();
	}

	@Test
	void runSendsTheBodyWithTheMatchedFilesInOneZip() throws Exception
	{
		assertEquals(Port.EXIT_PORT, run(node("zipped=\"true\""), "1"));

		MimeMessage mail = server.getMessages()[0];
		// GreenMail stores one message per recipient, so one mail to two addresses counts twice.
		assertEquals(2, server.getMessages().length, "one mail to each of the two recipients");
		// The project, the design and a node part are appended to the subject; the node part reads
		// step, not the node's name Mail.
		assertEquals("Results (Project: " + dir.getFileName() + " - Design: 1 - Node: step)", mail.getSubject());
		assertEquals("Node <node@localhost>", mail.getFrom()[0].toString());
		assertEquals("1", mail.getHeader("X-modeFrontierDesign")[0]);
		assertEquals(List.of("Design done.\n", "attachment attachments.zip"), SendMailTestServer.parts(mail));
		List<String> entries = new ArrayList<String>();
		// Part 0 is the text body and part 1 is the zip.
		try (InputStream zip = ((MimeMultipart) mail.getContent()).getBodyPart(1).getInputStream();
			ZipInputStream in = new ZipInputStream(zip))
		{
			// Reads the entries in stored order, each entry's bytes right after its header.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
			{
				entries.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Entries keep their path relative to the job directory, so b.csv stays under data/.
		assertEquals(List.of("a.txt=alpha", "data/b.csv=1,2"), entries);
		// The pattern that matched nothing is logged, but the mail is still sent.
		assertTrue(log().contains("No file matches the name - none.dat"), log());
		// The job's stdout.log holds the sending line and ends with an HTML closing tag.
		String sendmailLog = Files.readString(dir.resolve("step/job/log/stdout.log"));
		assertTrue(sendmailLog.contains("Sending the mail") && sendmailLog.endsWith("</html>\n"), sendmailLog);
	}

	@Test
	void unzippedFilesGoAsAttachmentsOverALoginWithTheCipheredPassword() throws Exception
	{
		// The node keeps its password as Base64 of the VelrotixPassport cipher, so the password
		// the server accepts is ciphered first.
		String password = Base64.encodeBytes(VelrotixPassport.encrypt(SendMailTestServer.PASSWORD.getBytes(StandardCharsets.UTF_8)));
		Port exit = run(node("zipped=\"false\" highpriority=\"true\" notification=\"true\" user=\"" + SendMailTestServer.USER
			+ "\" password=\"" + password + "\""), "1");

		assertEquals(Port.EXIT_PORT, exit);
		MimeMessage mail = server.getMessages()[0];
		// Without zipping, each matched file becomes its own attachment named by its relative
		// path.
		assertEquals(List.of("Design done.\n", "attachment a.txt", "attachment data/b.csv"), SendMailTestServer.parts(mail));
		// X-Priority 1 comes from highpriority, and the notification header points back to the
		// sender.
		assertEquals("1", mail.getHeader("X-Priority")[0]);
		assertEquals("Node <node@localhost>", mail.getHeader("Disposition-Notification-To")[0]);
	}

	@Test
	void aWrongPasswordEndsOnTheExceptionPort() throws Exception
	{
		String password = Base64.encodeBytes(VelrotixPassport.encrypt("wrong".getBytes(StandardCharsets.UTF_8)));
		// The ciphered text here is of a password the server rejects, so the login fails and no
		// mail arrives.
		Port exit = run(node("user=\"" + SendMailTestServer.USER + "\" password=\"" + password + "\""), "1");

		assertEquals(Port.EXCEPTION_PORT, exit);
		assertEquals(0, server.getMessages().length);
		assertTrue(log().contains("WARNING: The mail cannot be sent"), log());
	}

	@Test
	void noMoreMailsThanTheMaximumNumberAreSentInASession() throws Exception
	{
		// maxnumber 1 allows one mail in the session, so the second run ends on the exit port but
		// sends nothing, and the server keeps only the two copies of the first mail.
		SendMailNode node = node("maxnumber=\"1\"");
		run(node, "1");
		assertEquals(Port.EXIT_PORT, run(node, "2"));

		assertEquals(2, server.getMessages().length);
		assertTrue(log().contains("maximum number of mails"), log());
	}

	@Test
	void aMailWithinTheMinimumIntervalIsHeldBack() throws Exception
	{
		// An interval of 1 with unit 3600; the second run follows at once, well within it.
		SendMailNode node = node("mininterval=\"1\" minintervalunit=\"3600\"");
		long before = System.currentTimeMillis();
		run(node, "1");
		// The first run stores the time it sent, in epoch milliseconds, so it must fall between
		// the two clock reads.
		long lastSent = (Long) job.getSessionContext().getAttribute("Mail-lastmailsent");
		assertTrue(lastSent >= before && lastSent <= System.currentTimeMillis(), "the time of the last mail is set");
		assertEquals(Port.EXIT_PORT, run(node, "2"));

		assertEquals(2, server.getMessages().length);
		assertTrue(log().contains("minimum interval"), log());
	}

	@Test
	void onlyEveryNthDesignFromTheFirstSends() throws Exception
	{
		// With maxdesigne 2, only designs 4 and 6 of 3 to 6 send; two recipients each gives 4
		// messages but only 2 distinct design headers.
		SendMailNode node = node("maxdesigne=\"2\"");
		for (String design : new String[] { "3", "4", "5", "6" })
		{
			run(node, design);
		}

		Set<String> designs = new TreeSet<String>();
		for (MimeMessage mail : server.getMessages())
		{
			designs.add(mail.getHeader("X-modeFrontierDesign")[0]);
		}
		assertEquals(4, server.getMessages().length);
		assertEquals(Set.of("4", "6"), designs);
	}

	@Test
	void aMailOverTheMaximumSizeIsNotSent() throws Exception
	{
		// 4096 bytes from a fixed seed; random data hardly compresses, so the zip stays over the
		// limit too.
		byte[] noise = new byte[4096];
		new Random(1).nextBytes(noise);
		Files.write(dir.resolve("step/job/a.txt"), noise);
		// The limit is 2 with unit 1024, half the 4096-byte file.
		SendMailNode node = node("maxsize=\"2\" maxsizeunit=\"1024\" zipped=\"false\"");

		assertEquals(Port.EXCEPTION_PORT, run(node, "1"));
		// The same file is tried zipped, and it too ends on the exception port with nothing sent.
		node.setZipAttach(true);
		assertEquals(Port.EXCEPTION_PORT, run(node, "2"));
		assertEquals(0, server.getMessages().length);
		assertTrue(log().contains("The mail exceeds the maximum size"), log());
	}

	@Test
	void aServerThatDoesNotAnswerEndsOnTheExceptionPort() throws Exception
	{
		SendMailNode node = node("");
		// Closing the server before the run leaves nothing listening on its port.
		server.close();

		assertEquals(Port.EXCEPTION_PORT, run(node, "1"));
		assertTrue(log().contains("WARNING: The mail cannot be sent"), log());
		// The job writes the reason at the start of stderr.log in its log folder.
		assertTrue(Files.readString(dir.resolve("step/job/log/stderr.log")).startsWith("The mail cannot be sent"));
	}
}
