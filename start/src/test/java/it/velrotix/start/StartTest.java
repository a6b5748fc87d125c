/*
 * Tests drive Start on workflows placed in a per-test temporary directory, each built through
 * load, which copies the sample shell script beside the workflow file. The run tests compare the
 * printed outputs and exit status. The test, summary and install tests register dialog hooks
 * before the call that opens the dialog. The add and install tests point the velrotix.prefs
 * property at a plug-in folder inside the temporary directory before loading, because the node
 * library is read when Start is constructed.
 */
package it.velrotix.start;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode;
import it.velrotix.integration.utils.IntegrationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start on the sample Sh workflow: node managers loaded from integration.list, the node read and run; a plug-in's install,
 * a plug-in's node added, a rename in the summary table cancelled.
 */
class StartTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the given XML as sh.xml next to sh-double.sh, so Start's temporary and project
	 * directory is the test's own directory.
	 */
	private Start load(String xml) throws Exception
	{
		// Resolved against the JVM's working directory, where the sample workflows and descriptors
		// live.
		Path workflows = Path.of("workflows");
		Files.copy(workflows.resolve("sh-double.sh"), dir.resolve("sh-double.sh"));
		Path file = dir.resolve("sh.xml");
		Files.writeString(file, xml);
		return new Start(file.toFile());
	}

	@Test
	void runPrintsEachOutputAndTheExitStatus() throws Exception
	{
		Start start = load(Files.readString(Path.of("workflows", "sh.xml")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null name makes getNode take the first application node of the workflow.
		assertEquals(0, start.run(start.getNode(null), new PrintStream(out, true)));
		// Only output lines and the status are expected, so this run must print no warnings, job
		// messages or exit-port line.
		assertEquals(String.format("Y = 5.0%nT = hello world%nexit status = 0%n"), out.toString());
		// the outputs are stored in the output data nodes, and so written back
		start.save();
		// save serialises the geometry, so the output value stored on the data node shows up in
		// the file.
		assertTrue(Files.readString(dir.resolve("sh.xml")).contains("value=\"hello world\""));
	}

	@Test
	void inputWithoutValueStopsWithTheNodeMessage() throws Exception
	{
		// Dropping S's value makes the node's job throw, and that message reaches the caller
		// unchanged.
		Start start = load(Files.readString(Path.of("workflows", "sh.xml")).replace(" value=\"hello\"", ""));
		Exception ex = assertThrows(Exception.class, () -> start.run(start.getNode("Sh1"), System.out));
		assertEquals("Input variable S has no value", ex.getMessage());
	}

	@Test
	void aNodeBeforeThatFailsEndsTheRunWithItsStatus() throws Exception
	{
		// The script empties the output file named by APPL_OUT_ENV and exits with status 3.
		Files.writeString(dir.resolve("fail.sh"), ": > \"$APPL_OUT_ENV\"\nexit 3\n");
		// The edge from Sh0's connector 2 into Sh1's connector 0 makes run execute Sh0 first, as
		// an integration node before Sh1.
		Start start = load(Files.readString(Path.of("workflows", "sh.xml")).replace("</GEOMETRY>",
			"<NODE type=\"it.velrotix.integration.sh.workflow.ShNode\" id=\"6\" name=\"Sh0\" scriptfile=\"fail.sh\"/>"
				+ "<EDGE from=\"6\" fromconnector=\"2\" to=\"1\" toconnector=\"0\"/></GEOMETRY>"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, start.run(start.getNode("Sh1"), new PrintStream(out, true)));
		// run returns Sh0's non-zero status before printing the header for Sh1.
		assertFalse(out.toString().contains("-- Sh1"), out.toString());
	}

	@Test
	void testPrintsTheFourSteps() throws Exception
	{
		Start start = load(Files.readString(Path.of("workflows", "sh.xml")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Registered before test, so the tester's dialog with this title is closed once its steps
		// end.
		closeWhenDone(IntegrationUtils.RESOURCES.getString("integration.test.dialog"));
		start.test(start.getNode("Sh1"), new PrintStream(out, true));
		String printed = out.toString();
		for (String step : new String[] { "Shell exists", "Shell version", "Shell environment", "System architecture" })
		{
			// The tester's log records arrive through the printer handler as "LEVEL: message".
			assertTrue(printed.contains("INFO: " + step), printed);
		}
		assertTrue(printed.contains("Exit value = 0"), printed);
	}

	@Test
	void summaryCancelledLeavesARenamedNodeItsNameAndFolder() throws Exception
	{
		Start start = load(Files.readString(Path.of("workflows", "attachment.xml")));
		// The folder of the node under its current name must survive the cancelled rename.
		Path stored = Files.createDirectories(dir.resolve("workflow/nodes/AttachmentDeck"));
		whenShown(JTable.class, dialog -> {
			// Renames the node in the first row of the table, then presses Cancel.
			find(dialog, JTable.class, null).setValueAt("AttachmentBeam", 0, 0);
			find(dialog, JButton.class, UIManager.getString("OptionPane.cancelButtonText")).doClick();
		});
		// summary returns false when Cancel is pressed and null only when no summary panel exists.
		assertFalse(start.summary("InputAttachmentNode"));
		assertTrue(Files.isDirectory(stored));
		assertNotNull(start.getNode("AttachmentDeck"));
	}

	@Test
	void addPlacesTheNodeOfThePluginThatTheManagersKeyNames() throws Exception
	{
		for (String name : new String[] { "cube", "square" })
		{
			// Two plug-ins made from one descriptor with different names, so the manager key has
			// to pick between them.
			Path plugin = Files.createDirectories(dir.resolve("prefs/plugins/easydrivernodes/" + name));
			Files.writeString(plugin.resolve("plugin.xml"), Files.readString(Path.of("workflows/easydriver-prefs/plugins/easydrivernodes/square/plugin.xml"))
				.replace("\"square\"", "\"" + name + "\""));
		}
		System.setProperty("velrotix.prefs", dir.resolve("prefs").toString());
		Start start = load("<GEOMETRY/>");
		// The key of a plug-in's node type is the node class name followed by the plug-in's name.
		String key = EasyDriverPluginNode.class.getName() + ".square";
		assertTrue(start.add(key, 100, 100));
		assertTrue(Files.readString(dir.resolve("sh.xml")).contains("type=\"" + key + "\""));
	}

	@Test
	void installOfAMyNodePluginWithNoneLoadedEndsOnTheLicenceRefusal() throws Exception
	{
		System.setProperty("velrotix.prefs", dir.resolve("prefs").toString());
		Start start = load(Files.readString(Path.of("workflows", "sh.xml")));
		File myn = dir.resolve("scale2.myn").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(myn)))
		{
			// The archive holds a scale2 descriptor copied from the scale plug-in.
			zip.putNextEntry(new ZipEntry("scale2/plugin.xml"));
			zip.write(Files.readAllBytes(Path.of("workflows/customnode-prefs/plugins/customnodes/scale/plugin.xml")));
		}
		// The file chooser that the install opens is answered with the archive.
		whenShown(JFileChooser.class, chooser -> chooseFile(chooser, myn));
		closeWhenDone(CustomNodeManager.getString("customnode.import.label.installing"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertFalse(start.install("CustomNode", new PrintStream(out, true)));
		// The install log, printed through the handler, reports the refused plug-in folder.
		assertTrue(out.toString().contains("customnodes" + File.separator + "scale2 does not hold"), out.toString());
	}
}
