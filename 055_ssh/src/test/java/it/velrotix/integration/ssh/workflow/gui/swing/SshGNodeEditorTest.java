/*
 * Opens the SSH node's editor dialog the way the host does, through EditedNode, under a virtual
 * display. whenShown registers a callback that acts on the dialog once it appears: it types into
 * it or presses OK. The first test checks that the settings put on the node before opening survive
 * OK, including the ciphered passphrase. The second test runs the edit-script action and checks
 * the embedded script file it writes. The timeout runs on a separate thread, so a dialog that
 * never closes fails the test instead of hanging it.
 */
package it.velrotix.integration.ssh.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SSH editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SshGNodeEditorTest
{
	@TempDir
	Path dir;

	private SshNode node;
	private EditedNode<SshNode> edited;

	@BeforeEach
	void createNode()
	{
		// Each test gets a fresh node in a geometry read with the module's node manager list, in
		// this test's temp folder.
		edited = new EditedNode<>(SshNodeManager.class.getResource("/it/velrotix/integration/ssh/nodemanagers.list"),
			dir.toFile(), geometry -> new SshNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	private static String clear(String ciphered)
	{
		// Reverses the cipher applied in the test: Base64 decode, decrypt, then UTF-8 text.
		return new String(VelrotixPassport.decrypt(Base64.decode(ciphered)), StandardCharsets.UTF_8);
	}

	@Test
	void okSavesTheLoginWithCipheredPassphraseAndTheScriptSettings() throws Exception
	{
		node.setHostname(InternetAddress.parse("example.org"));
		node.setPort(2200);
		node.setSshUser("ann");
		node.setAuthType(SshNode.KEYFILE_AUTH_TYPE);
		node.setKeyfile(new File(dir.toFile(), "id_rsa"));
		// The passphrase is given ciphered, as the node stores it.
		node.setPassPhrase(Base64.encodeBytes(VelrotixPassport.encrypt("pass phrase".getBytes(StandardCharsets.UTF_8))));
		node.setRemoteMountPoint("/scratch");
		node.setOutFileName("out.env");
		node.setIdVar("ID");
		// Registered before the dialog opens, so it presses OK once the dialog is shown.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		// True means the dialog was closed with OK.
		assertTrue(edited.showDialog());
		assertEquals("example.org", node.getHostname()[0].getAddress());
		assertEquals(2200, node.getPort());
		assertEquals("ann", node.getSshUser());
		assertEquals(SshNode.KEYFILE_AUTH_TYPE, node.getAuthType());
		assertEquals(new File(dir.toFile(), "id_rsa"), node.getKeyfile());
		// After OK the passphrase is still stored ciphered and deciphers to the text set above.
		assertEquals("pass phrase", clear(node.getPassPhrase()));
		assertEquals("/scratch", node.getRemoteMountPoint());
		assertEquals("out.env", node.getOutFileName());
		assertEquals("ID", node.getIdVar());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		whenShown(dialog -> {
			// The text area of the script editor dialog receives the new script, which OK then
			// saves.
			find(dialog, JTextArea.class, null).setText("echo hello\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The action is found by its label text.
		edited.perform(edited.action(SshNodeManager.getString("ssh.properties.editscript")));
		File script = node.getUriHandler().resolve(node.getScriptFile());
		// The script did not exist before, so the action created it in the embedded scriptfile
		// folder.
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + SshNode.SSH_SCRIPT_FILE), script);
		assertEquals("echo hello\n", Files.readString(script.toPath()));
		// After the save, the node's last-modified time equals the script file's time stamp.
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
