/*
 * Tests the EasyDriver plug-in flow through the manager. install exports a readNode node as a .edn
 * file and installs it into a prefs directory set by the velrotix.prefs property. PLUGIN_NODE then
 * reads an installed plug-in as a node type, which is run, introspected and edited. Further tests
 * cover validating against the installed driver, refusing an install over an existing plug-in, and
 * reading an old 4.0 node. forgetPrefs clears the property after each test so no prefs directory
 * carries over.
 */
package it.velrotix.integration.easydriver.workflow.library;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.easydriver.job.EasyDriverIntegrationTest;
import it.velrotix.integration.easydriver.plugin.EasyDriverPlugin;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import nanoxml.XMLElement;

/** The plug-in jobs as the host joins them (export, install, a plug-in node run, introspected and edited), an old node read, validation. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EasyDriverNodeManagerTest
{
	/**
	 * Descriptor that registers the EasyDriver manager for every read in this class.
	 */
	private static final URL DESCRIPTOR = EasyDriverNodeManager.class.getResource("/it/velrotix/integration/easydriver/nodemanagers.list");
	/**
	 * The type suffix .twice selects the installed plug-in. Input node A (value 4) feeds X and
	 * output Y goes to B, so doubling gives 8 and tripling gives 12.
	 */
	private static final String PLUGIN_NODE = "<GEOMETRY><NODE type='" + EasyDriverPluginNode.class.getName() + ".twice' id='1' name='T'>"
		+ "<PORT_MAPPING connector='1' nodeid='2'><PORT classname='it.velrotix.integration.easydriver.prop.EasyDriverPluginPort'"
		+ " dataclassname='java.lang.Double' name='X'/></PORT_MAPPING><PORT_MAPPING connector='3' nodeid='3'><PORT"
		+ " classname='it.velrotix.integration.easydriver.prop.EasyDriverPluginPort' dataclassname='java.lang.Double' name='Y'/>"
		+ "</PORT_MAPPING></NODE><NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='A' datatype='java.lang.Double'"
		+ " value='4'/><NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='B' datatype='java.lang.Double'/>"
		+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/></GEOMETRY>";

	@TempDir
	Path dir;

	@AfterEach
	void forgetPrefs()
	{
		System.clearProperty("velrotix.prefs");
	}

	/** Exports a node with that driver as the plug-in of that name and installs it with the manager's install tool. */
	private void install(String name, String driver) throws Exception
	{
		// Any node driver works here, because only the export's files matter.
		EasyDriverNode node = EasyDriverIntegrationTest.readNode(dir, "1", driver);
		File edn = new File(dir.toFile(), name + ".edn");
		new EasyDriverPlugin(node, edn, "").saveEasyDriverPlugin();
		// Installed plug-ins land under prefs/plugins/easydrivernodes/<name> inside this
		// directory, as the other tests' paths show.
		System.setProperty("velrotix.prefs", dir.resolve("prefs").toString());
		// The install asks for a file, and this handler picks the exported .edn.
		whenShown(JFileChooser.class, dialog -> chooseFile(dialog, edn));
		// Closes the install dialog with this title once installation finishes.
		closeWhenDone(EasyDriverNodeManager.getString("easydriver.plugin.install"));
		// Returns true on a successful install, here called with null arguments.
		assertTrue(new EasyDriverNodeManager().installEasyDriverPlugin(null, null));
	}

	@Test
	void exportedPluginInstallsAsANodeTypeThatRunsAndIsIntrospected() throws Exception
	{
		install("twice", "awk '/^x =/ { print \"y \" $3 * 2 }' in.txt > out.txt\n");
		// A separate root, run, keeps this workflow apart from the files readNode wrote.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, PLUGIN_NODE, dir.resolve("run").toFile());
		EasyDriverPluginNode plugin = (EasyDriverPluginNode) geometry.getNodeFromName("T");
		// The node name comes from the type suffix.
		assertEquals("twice", plugin.getNodeName());
		// The doubling driver turns A = 4 into Y = 8.0.
		assertEquals(8.0, HostRuns.run(HostRuns.setUp(HostRuns.helper(plugin))).get("Y"));
		// The user data directory is created before introspection.
		plugin.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(plugin);
		// Introspection lists X as an input parameter and out.txt as an output element holding Y.
		Element input = (Element) intro.getElementsByTagName("INPUT_INTRO").item(0);
		assertEquals("X", ((Element) input.getElementsByTagName("PARAMETER").item(0)).getAttribute("name"));
		Element output = (Element) intro.getElementsByTagName("ELEMENT").item(0);
		assertEquals("out.txt", output.getAttribute("name"));
		assertEquals("Y", ((Element) output.getElementsByTagName("PARAMETER").item(0)).getAttribute("name"));

		// a second plug-in, its driver of the same file name, runs its own driver: each node's temp dir is its own
		install("thrice", "awk '/^x =/ { print \"y \" $3 * 3 }' in.txt > out.txt\n");
		// Only the type suffix changes, to thrice, and the root is another directory.
		EasyDriverPluginNode other = (EasyDriverPluginNode) HostRuns.read(DESCRIPTOR, PLUGIN_NODE.replace(".twice'", ".thrice'"),
			dir.resolve("other").toFile()).getNodeFromName("T");
		// 4 * 3 = 12, not 8, so this node ran its own driver and not twice's.
		assertEquals(12.0, HostRuns.run(HostRuns.setUp(HostRuns.helper(other))).get("Y"));
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		// The plug-in node's editor opens, and OK returns true.
		assertTrue(new EditedNode<>(geometry, plugin).showDialog());
		// A new node built from the same manager bean gets its own prefs icon object.
		assertNotSame(plugin.getPrefsIcon(), new EasyDriverPluginNode(geometry, 0, 0, 0,
			((EasyDriverNodeManager) plugin.getNodeManager()).getBean()).getPrefsIcon());
	}

	@Test
	void pluginNodeValidatesTheDriverOfItsInstalledPlugin() throws Exception
	{
		install("twice", "true\n");
		EasyDriverPluginNode plugin = (EasyDriverPluginNode) HostRuns.read(DESCRIPTOR, PLUGIN_NODE, dir.resolve("run").toFile()).getNodeFromName("T");
		String missing = "T: " + EasyDriverNodeManager.getString("easydriver.error.missing.script");
		LogicValidator validator = new LogicValidator();
		plugin.validate(validator);
		// While the installed driver exists, validation reports no missing script.
		assertFalse(validator.getErrors().contains(missing), validator.getErrors().toString());
		// Deleting the installed plug-in's scripts makes its driver missing.
		for (File script : dir.resolve("prefs/plugins/easydrivernodes/twice/scripts").toFile().listFiles())
		{
			script.delete();
		}
		// A fresh validator, so only the second pass's errors are checked.
		validator = new LogicValidator();
		plugin.validate(validator);
		assertTrue(validator.getErrors().contains(missing), validator.getErrors().toString());
	}

	@Test
	void installRefusesAPluginAlreadyInstalledAndLeavesIt() throws Exception
	{
		// A directory with the plug-in's name already installed makes the install refuse.
		File installed = dir.resolve("prefs/plugins/easydrivernodes/twice").toFile();
		installed.mkdirs();
		File edn = new File(dir.toFile(), "twice.edn");
		// An empty .edn is enough, since the install is refused because of the name.
		edn.createNewFile();
		System.setProperty("velrotix.prefs", dir.resolve("prefs").toString());
		whenShown(JFileChooser.class, dialog -> chooseFile(dialog, edn));
		// Dismisses the refusal dialog so the call can return.
		whenShown(EasyDriverNodeManager.CANNOT_INSTALL, dialog -> dialog.dispose());
		assertFalse(new EasyDriverNodeManager().installEasyDriverPlugin(null, null));
		// The refused install returns false and leaves the existing directory in place.
		assertTrue(installed.isDirectory());
	}

	@Test
	void oldNodeGetsStartOfFileAnchorsAndValidationNamesOutputsWithoutRules() throws Exception
	{
		// Version 4.0 with the replace rule's anchor removed, plus an output Z wired from
		// connector 3 that has no mining rule.
		String old = String.format(EasyDriverIntegrationTest.NODE, "2").replace(" specification='4.1'", " specification='4.0'")
			.replace("<ANCHOR classname='it.velrotix.textfile.anchor.StartOfFileAnchor'/></REPLACERULE>", "</REPLACERULE>")
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='4' name='Z' datatype='java.lang.Double'/>"
			+ "<EDGE from='1' fromconnector='3' to='4' toconnector='0'/>";
		// Read directly rather than through readNode, so no driver script is written.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY>" + old + "</GEOMETRY>", dir.toFile());
		EasyDriverNode node = (EasyDriverNode) geometry.getNodeFromName("ED");
		XMLElement rule = ((EasyDriverReplaceRuleListPort) node.getPort(1, 2)).toXMLElement().getChildByTagName("REPLACERULE");
		// Reading the old node gives its replace rule a start of file anchor.
		assertEquals(StartOfFileAnchor.class.getName(), rule.getChildByTagName("ANCHOR").getStringAttribute("classname"));

		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// Two errors in order: the driver is missing, and Z has no mining rule.
		assertEquals("[ED: The driver script of this operating system is missing or empty, ED: Output of ED without a mining rule: Z]",
			validator.getErrors().toString());
	}
}
