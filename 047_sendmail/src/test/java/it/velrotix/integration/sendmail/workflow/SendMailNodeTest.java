/*
 * Reads SendMailNode from workflow XML through its manager with HostRuns, as the host does, then
 * checks what the node converts on reading and what validate reports. read wraps one NODE element
 * in a GEOMETRY and looks the node up by the name Mail, so each test's XML must use that name.
 */
package it.velrotix.integration.sendmail.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** The node read from a workflow through its manager, as the host reads it, and its checks. */
class SendMailNodeTest
{
	@TempDir
	Path dir;

	private SendMailNode read(String node) throws Exception
	{
		// The temp directory is the workflow directory, where the node's body file is resolved.
		return (SendMailNode) HostRuns.read(SendMailNodeManager.class.getResource("/it/velrotix/integration/sendmail/nodemanagers.list"),
			"<GEOMETRY>" + node + "</GEOMETRY>", dir.toFile()).getNodeFromName("Mail");
	}

	@Test
	void anOldVersionNodeIsReadWithItsPasswordCipheredAndTheUnitsOfItsLimits() throws Exception
	{
		// The type names the old procint package; the node still loads, and its plain password and
		// bare limit numbers are converted.
		SendMailNode node = read("<NODE type=\"it.velrotix.procint.workflow.SendMailNode\" id=\"1\" name=\"Mail\" smtp=\"localhost\" "
			+ "user=\"tester\" password=\"secret\" maxsize=\"5\" mininterval=\"30\" timer=\"20\" termination=\"LF\"/>");

		// The plain password from the old node is stored ciphered and Base64 encoded, and decoding
		// then decrypting gives it back.
		assertEquals("secret", new String(VelrotixPassport.decrypt(Base64.decode(node.getPassword()))));
		// Each limit becomes a value and a unit: the size gets unit 1024, while the interval and
		// the timer get unit 1.
		assertEquals(List.of(5, 1024), List.of(node.getMaxsize()));
		assertEquals(List.of(30, 1), List.of(node.getMinInterval()));
		assertEquals(List.of(20, 1), List.of(node.getTimer()));
		XMLElement xml = node.toXMLElement();
		// Written back, the node carries the current class as its type and has no termination
		// attribute.
		assertEquals(SendMailNode.class.getName(), xml.getStringAttribute("type"));
		assertNull(xml.getStringAttribute("termination"));
	}

	@Test
	void validationNamesEachMissingSetting() throws Exception
	{
		// Empty from and to, no smtp and no body file yet give four errors, in the order body,
		// sender, recipient, server.
		SendMailNode node = read("<NODE type=\"" + SendMailNode.class.getName() + "\" id=\"1\" name=\"Mail\" from=\"\" to=\"\"/>");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);

		assertEquals(List.of("Mail: The mail body is missing or empty", "Mail: The sender address is missing",
			"Mail: The recipient address is missing", "Mail: The SMTP server is missing"), validator.getErrors());

		node.getBodyFile().getParentFile().mkdirs();
		Files.writeString(node.getBodyFile().toPath(), "body");
		node.setFromContact("a@localhost");
		node.setToContact("b@localhost");
		// parse returns an array of addresses, which is what the setter takes; a bare host name
		// parses as one address.
		node.setSmtpAccount(InternetAddress.parse("localhost"));
		// A fresh validator, so the errors of the first check don't carry over.
		LogicValidator valid = new LogicValidator();
		node.validate(valid);
		assertEquals(List.of(), valid.getErrors());
	}
}
