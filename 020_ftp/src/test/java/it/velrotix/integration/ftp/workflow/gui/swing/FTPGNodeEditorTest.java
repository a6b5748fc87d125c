/*
 * Opens the FTP node's editor dialog through EditedNode and drives its Swing components from
 * callbacks registered with whenShown before showDialog, which returns true once the dialog's OK
 * is clicked. One test types server settings into the property table and changes a transfer's
 * type, then checks what the node saved. The other points the node at a loopback FTPTestServer and
 * picks a remote file in the explorer that the transfers table's button opens.
 */
package it.velrotix.integration.ftp.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.ftp.FTPTestServer;
import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.urlfileexplorer.URLManagerTable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The FTP editor as the host opens it, under Xvfb: its settings, and a remote path picked on a real server. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FTPGNodeEditorTest
{
	/**
	 * Each test gets its own directory, used as the geometry's directory and as the FTP root.
	 */
	@TempDir
	Path dir;

	private FTPNode node;
	private EditedNode<FTPNode> edited;

	@BeforeEach
	void createNode()
	{
		// Reads the module's node managers so that the editor is the one the host would open; the
		// factory builds the FTPNode on the geometry EditedNode supplies.
		edited = new EditedNode<>(FTPNodeManager.class.getResource("/it/velrotix/integration/ftp/nodemanagers.list"),
			dir.toFile(), geometry -> new FTPNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	private static String label(String key)
	{
		return FTPNodeManager.getString(key);
	}

	/** Types the text into the value cell of the property with that label, as an edit ends. */
	private static void type(CategoryTable table, String label, String text)
	{
		List<String> labels = new ArrayList<String>();
		// Rows are matched by the label in column 0, and the value is set through the model, as a
		// finished cell edit would set it, at the row index found.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			labels.add((String) table.getValueAt(row, 0));
		}
		table.getModel().setValueAt(text, labels.indexOf(label), 1);
	}

	@Test
	void okSavesTheServerSettingsWithThePasswordCipheredAndTheTransfers() throws Exception
	{
		// Starts with one ASCII PUT transfer so that the transfers table has a row 0 to change.
		node.setFTPFiles(new Vector<Vector<String>>(List.of(new Vector<String>(List.of("PUT", "a.txt", "/up/", "ASCII")))));
		whenShown(dialog -> true, dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			type(table, label("ftp.label.hostname"), "localhost");
			type(table, label("ftp.label.port"), "2121");
			type(table, label("ftp.label.username"), "tester");
			type(table, label("ftp.label.password"), "pw");
			// The transfers table is told apart from the property table by being a plain JTable
			// with four columns.
			JTable transfers = findWhere(dialog, JTable.class, t -> !(t instanceof CategoryTable) && t.getColumnCount() == 4);
			// The type is set by its localized label; the node then saves it as "Binary", both in
			// its transfers and in the XML attribute of its transfer element.
			transfers.setValueAt(label("ftp.label.transfer.binary"), 0, 3);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("localhost", node.getHostname()[0].getAddress());
		assertEquals(2121, node.getPort());
		assertEquals("tester", node.getFtpUser());
		// The typed password is stored ciphered: decoding the Base64 and decrypting gives "pw"
		// back.
		assertEquals("pw", new String(VelrotixPassport.decrypt(Base64.decode(node.getPassword())), StandardCharsets.UTF_8));
		assertEquals(List.of(List.of("PUT", "a.txt", "/up/", "Binary")), node.getFtpFiles());
		assertEquals("Binary", node.toXMLElement().getChildrenByTagName(FTPNode.FTP_TAG).get(0).getStringAttribute(FTPNode.FTP_TRANSF_TYPE_ATTR));
	}

	@Test
	void remotePathIsPickedOnTheServerAndSaved() throws Exception
	{
		Files.createDirectories(dir.resolve("root"));
		Files.writeString(dir.resolve("root/report.txt"), "r");
		// try-with-resources stops the server once the dialog's checks are done.
		try (FTPTestServer server = new FTPTestServer(dir.resolve("root"), 0))
		{
			node.setHostname(InternetAddress.parse("localhost"));
			node.setPort(server.getPort());
			node.setFtpUser(FTPTestServer.USER);
			node.setPassword(Base64.encodeBytes(VelrotixPassport.encrypt(FTPTestServer.PASSWORD.getBytes(StandardCharsets.UTF_8))));
			node.setFTPFiles(new Vector<Vector<String>>(List.of(new Vector<String>(List.of("GET", "inbox/", "/old.txt", "ASCII")))));
			whenShown(dialog -> true, dialog -> {
				JTable transfers = findWhere(dialog, JTable.class, t -> !(t instanceof CategoryTable) && t.getColumnCount() == 4);
				// Editing the remote column of row 0 puts its cell editor, with its button, into
				// the table.
				transfers.editCellAt(0, 2);
				// Registered before the button is clicked, since the click opens the explorer
				// titled Open; it selects report.txt in the server's listing and confirms.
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
				// The button is looked up inside the transfers table, where the cell editor put
				// it.
				find(transfers, JButton.class, null).doClick();
				find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			assertTrue(edited.showDialog());
			// The picked file replaces /old.txt as an absolute remote path; the other three
			// columns are unchanged.
			assertEquals(List.of(List.of("GET", "inbox/", "/report.txt", "ASCII")), node.getFtpFiles());
		}
	}
}
