/*
 * Drives the Send Mail editor through the EditorDialogs helpers: whenShown registers what to do
 * once a dialog appears, then showDialog or perform opens it, and the checks that follow read the
 * node. Each test gets a fresh SendMailNode inside an EditedNode built from the module's
 * descriptor, with no SSL/TLS. Settings are typed into the CategoryTable by their labels, which
 * are looked up in the manager's resources, so the tests follow the shown text rather than fixed
 * strings.
 */
package it.velrotix.integration.sendmail.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.sendmail.SendMailTestServer;
import it.velrotix.integration.sendmail.workflow.SendMailNode;
import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Send Mail editor as the host opens it, under Xvfb: its settings, the body editor and the test mail. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SendMailGNodeEditorTest
{
	/**
	 * Per-test workflow directory, where the node's body file is written.
	 */
	@TempDir
	Path dir;

	private SendMailNode node;
	private EditedNode<SendMailNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(SendMailNodeManager.class.getResource("/it/velrotix/integration/sendmail/nodemanagers.list"),
			dir.toFile(), geometry -> new SendMailNode(geometry, 0, 0, 0));
		node = edited.node;
		// Each test starts without SSL/TLS, and a test that needs a mode sets it itself.
		node.setSSLTLS(SendMailNode.NONE_KEY);
	}

	private static String label(String key)
	{
		// Labels come from the manager's resources, so a lookup matches whatever text the dialog
		// shows.
		return SendMailNodeManager.getString(key);
	}

	/** Types the text into the value cell of the property with that label, as an edit ends. */
	private static void type(CategoryTable table, String label, String text)
	{
		// Every row whose first column equals the label is set, so a label that appears twice gets
		// the text in both rows, and a missing label changes nothing.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				// Column 1 holds the values, and setting them on the model skips any open cell
				// editor.
				table.getModel().setValueAt(text, row, 1);
			}
		}
	}

	@Test
	void okSavesTheSettingsWithThePasswordCipheredAndTheSecurityModeSetsThePort()
	{
		whenShown(dialog -> true, dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			type(table, label("sendmail.label.fromname"), "me@localhost");
			type(table, label("sendmail.label.toname"), "a@localhost, b@localhost");
			type(table, label("sendmail.label.smtpname"), "localhost");
			type(table, label("sendmail.label.username"), "tester");
			type(table, label("sendmail.label.password"), "pw");
			// The security cell takes the key itself, not a label.
			type(table, label("sendmail.label.security.protocol"), SendMailNode.SSL_KEY);
			// OK closes the dialog from inside the callback, which makes showDialog below return
			// true.
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(SendMailNode.SSL_KEY, node.getSSLTLS());
		// Picking SSL set the port to 465, since no port was typed.
		assertEquals(465, node.getPortValue());
		assertEquals("localhost", node.getSMTPAddress()[0].getAddress());
		assertEquals("a@localhost, b@localhost", node.getToAddress());
		// The typed password is stored ciphered, and decrypting the Base64 gives back pw.
		assertEquals("pw", new String(VelrotixPassport.decrypt(Base64.decode(node.getPassword())), StandardCharsets.UTF_8));
	}

	@Test
	void aSavedPortIsKeptWhenTheEditorOpensWithTheSecurityMode()
	{
		node.setSSLTLS(SendMailNode.SSL_KEY);
		// 2465 differs from the SSL port, so opening the editor and pressing OK must keep it, not
		// replace it with 465.
		node.setPortValue(2465);
		whenShown(dialog -> true, dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(2465, node.getPortValue());
	}

	@Test
	void theTestMailIsOfferedOnlyWithSenderRecipientAndServer() throws Exception
	{
		node.setFromContact("me@localhost");
		// With an empty recipient, the test action starts disabled.
		node.setToContact("");
		node.setSmtpAccount(InternetAddress.parse("localhost"));
		// The action is fetched before the dialog opens, and its state is read inside the dialog.
		Action test = edited.action(label("sendmail.label.test"));
		List<Boolean> enabled = new ArrayList<Boolean>();
		whenShown(dialog -> true, dialog -> {
			enabled.add(test.isEnabled());
			// Typing a recipient completes sender, recipient and server, so the recorded states
			// are false, then true.
			type(find(dialog, CategoryTable.class, null), label("sendmail.label.toname"), "a@localhost");
			enabled.add(test.isEnabled());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(List.of(false, true), enabled);
	}

	@Test
	void editMailBodyWritesTheBodyInTheChosenCharset() throws Exception
	{
		whenShown(dialog -> {
			// Non-ASCII letters make the chosen charset matter for the bytes on disk.
			find(dialog, JTextArea.class, null).setText("Grüße\nfrom the node\n");
			// The combo holds Charset objects, and the node then records that charset's display
			// name.
			find(dialog, JComboBox.class, null).setSelectedItem(StandardCharsets.ISO_8859_1);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The edit action opens the body editor, and the OK clicked inside it writes the file.
		edited.perform(edited.action(label("sendmail.label.edit")));
		String body = new String(Files.readAllBytes(node.getBodyFile().toPath()), StandardCharsets.ISO_8859_1);
		// The bytes are decoded with the same charset; the line separators come from the node's
		// termination and are mapped back to newlines before comparing.
		assertEquals("Grüße\nfrom the node\n", body.replace(node.getTermination().getSeparator(), "\n"));
		assertEquals(StandardCharsets.ISO_8859_1.displayName(), node.getCharset());
	}

	@Test
	void testMailSendsAFixedMessageWithTheEditorsSettings() throws Exception
	{
		try (SendMailTestServer server = new SendMailTestServer(0))
		{
			node.setFromContact("me@localhost");
			node.setToContact("a@localhost");
			node.setSmtpAccount(InternetAddress.parse("localhost"));
			// The editor's settings point at the local server's free port, with the login the
			// server accepts.
			node.setPortValue(server.getPort());
			node.setUsername(SendMailTestServer.USER);
			node.setPassword(Base64.encodeBytes(VelrotixPassport.encrypt(SendMailTestServer.PASSWORD.getBytes(StandardCharsets.UTF_8))));
			// Registers closing of the result dialog titled by this label, so that perform can
			// return.
			closeWhenDone(label("sendmail.label.test.title"));
			edited.perform(edited.action(label("sendmail.label.test")));

			MimeMessage mail = server.getMessages()[0];
			assertEquals("me@localhost", mail.getFrom()[0].toString());
			// The fixed message arrives, and its first part has text.
			assertFalse(SendMailTestServer.parts(mail).get(0).isEmpty());
		}
	}
}
