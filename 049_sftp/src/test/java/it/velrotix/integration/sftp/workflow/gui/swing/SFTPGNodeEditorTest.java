/*
 * Each test wraps a blank SFTP node in an EditedNode, registers a whenShown handler that drives
 * the editor dialog once it appears, then calls showDialog and checks what the node saved. The
 * handler is registered before showDialog so it is ready when the dialog opens. The property
 * helpers find rows by their current labels, so a row must be visible before it can be typed into
 * or clicked. The timeout runs on a separate thread, so a dialog left open fails the test after 60
 * s instead of hanging it.
 */
package it.velrotix.integration.sftp.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.sftp.SFTPTestServer;
import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.urlfileexplorer.URLManagerTable;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP editor as the host opens it, under Xvfb: its settings, and a remote path picked on a real server. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SFTPGNodeEditorTest
{
	@TempDir
	Path dir;

	private SFTPNode node;
	private EditedNode<SFTPNode> edited;

	@BeforeEach
	void createNode()
	{
		// The node is built against the geometry that EditedNode reads from the module's node
		// manager list, the same resource the job tests use.
		edited = new EditedNode<>(SFTPNodeManager.class.getResource("/it/velrotix/integration/sftp/nodemanagers.list"),
			dir.toFile(), geometry -> new SFTPNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	private static String label(String key)
	{
		return SFTPNodeManager.getString(key);
	}

	/** @return the row labels of the property table */
	private static List<String> rows(CategoryTable table)
	{
		List<String> labels = new ArrayList<String>();
		for (int row = 0; row < table.getRowCount(); row++)
		{
			// Column 0 holds the label, which is also what type and click look rows up by.
			labels.add((String) table.getValueAt(row, 0));
		}
		return labels;
	}

	/** Types the text into the value cell of the property with that label, as an edit ends. */
	private static void type(CategoryTable table, String label, String text)
	{
		// Writes through the model instead of a cell editor. indexOf gives -1 for a label that is
		// not shown at the moment, such as the password row under key file authentication.
		table.getModel().setValueAt(text, rows(table).indexOf(label), 1);
	}

	/** Clicks the row with that label. */
	private static void click(CategoryTable table, String label)
	{
		Rectangle cell = table.getCellRect(rows(table).indexOf(label), 0, true);
		// A single click 2 px inside the label cell, used to expand a category such as the
		// advanced one.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
	}

	private static String cipher(String clear)
	{
		return Base64.encodeBytes(VelrotixPassport.encrypt(clear.getBytes(StandardCharsets.UTF_8)));
	}

	private static String decipher(String ciphered)
	{
		// Reverses cipher: Base64-decode, decrypt, then read the bytes as UTF-8.
		return new String(VelrotixPassport.decrypt(Base64.decode(ciphered)), StandardCharsets.UTF_8);
	}

	@Test
	void okSavesTheServerSettingsWithThePasswordCiphered()
	{
		// Set off before the dialog opens; the test expects it on after OK, although the handler
		// never touches it.
		node.setCreateDirs(false);
		whenShown(dialog -> true, dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			type(table, label("sftp.label.hostname"), "localhost");
			type(table, label("sftp.label.port"), "2222");
			type(table, label("sftp.label.username"), "tester");
			type(table, label("sftp.label.password"), "pw");
			// The advanced category has to be expanded first, because its unique design directory
			// row is not in rows() until then.
			click(table, label("sftp.adv.title"));
			type(table, label("sftp.label.unique.designdir"), "true");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("localhost", node.getHostname()[0].getAddress());
		assertEquals(2222, node.getPort());
		assertEquals("tester", node.getSftpUser());
		assertEquals(SFTPNode.PASSWD_AUTH_TYPE, node.getAuthType());
		assertEquals("pw", decipher(node.getPassword()));
		assertTrue(node.isUniqueRemoteDir());
		assertTrue(node.isCreateDirs());
	}

	@Test
	void keyFileAuthenticationShowsTheKeyFileAndPassphraseInsteadOfThePassword()
	{
		List<List<String>> shown = new ArrayList<List<String>>();
		whenShown(dialog -> true, dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			// Rows are captured before and after the auth type changes, so the test can compare
			// which credential rows the table shows.
			shown.add(rows(table));
			type(table, label("sftp.label.authtype"), SFTPNode.KEYFILE_AUTH_TYPE);
			shown.add(rows(table));
			type(table, label("sftp.label.keyfile"), "/keys/id_rsa");
			type(table, label("sftp.label.passphrase"), "phrase");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertTrue(shown.get(0).contains(label("sftp.label.password")));
		assertFalse(shown.get(0).contains(label("sftp.label.passphrase")));
		assertFalse(shown.get(1).contains(label("sftp.label.password")));
		assertTrue(shown.get(1).containsAll(Arrays.asList(label("sftp.label.keyfile"), label("sftp.label.passphrase"))));
		assertEquals(SFTPNode.KEYFILE_AUTH_TYPE, node.getAuthType());
		assertEquals("/keys/id_rsa", node.getKeyfile().getPath());
		assertEquals("phrase", decipher(node.getPassPhrase()));
	}

	@Test
	void remotePathIsPickedOnTheServerAndSaved() throws Exception
	{
		Files.createDirectories(dir.resolve("root"));
		Files.writeString(dir.resolve("root/report.txt"), "r");
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		// Key file authentication with an encrypted key, so the editor's server browser has to use
		// the passphrase set below to log in.
		key.writePrivateKey(dir.resolve("id_rsa").toString(), "phrase".getBytes(StandardCharsets.UTF_8));
		key.writePublicKey(dir.resolve("authorized_keys").toString(), SFTPTestServer.USER);
		try (SFTPTestServer server = new SFTPTestServer(dir.resolve("root"), 0, dir.resolve("authorized_keys")))
		{
			node.setHostname(InternetAddress.parse("localhost"));
			node.setPort(server.getPort());
			node.setSftpUser(SFTPTestServer.USER);
			node.setAuthtype(SFTPNode.KEYFILE_AUTH_TYPE);
			node.setKeyfile(dir.resolve("id_rsa").toFile());
			node.setPassphrase(cipher("phrase"));
			// One GET row whose third column, index 2, holds the remote path "/old.txt" that the
			// picker replaces.
			node.setSFTPFiles(new Vector<Vector<String>>(List.of(new Vector<String>(List.of("GET", "inbox/", "/old.txt")))));
			whenShown(dialog -> true, dialog -> {
				// The transfers table is told apart from the property table by its type and its
				// three columns: action, local, remote.
				JTable transfers = findWhere(dialog, JTable.class, t -> !(t instanceof CategoryTable) && t.getColumnCount() == 3);
				// Putting the remote cell into edit mode brings up its editor, whose button find
				// locates inside the table.
				transfers.editCellAt(0, 2);
				// Registered before the button is clicked; it selects report.txt in the file list
				// of the dialog titled "Open" and confirms.
				whenShown(explorer -> "Open".equals(explorer.getTitle()), explorer -> {
					URLManagerTable files = find(explorer, URLManagerTable.class, null);
					for (int row = 0; row < files.getRowCount(); row++)
					{
						if ("report.txt".equals(files.getValueAt(row, 0)))
						{
							files.setRowSelectionInterval(row, row);
						}
					}
					find(explorer, JButton.class, "OK").doClick();
				});
				find(transfers, JButton.class, null).doClick();
				find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			assertTrue(edited.showDialog());
			// Only the remote column changes; action and local keep their values.
			assertEquals(List.of(List.of("GET", "inbox/", "/report.txt")), node.getSftpFiles());
			// Browsing the server must not leave a session open after the dialog closes.
			assertEquals(0, server.getOpenSessions());
		}
	}
}
