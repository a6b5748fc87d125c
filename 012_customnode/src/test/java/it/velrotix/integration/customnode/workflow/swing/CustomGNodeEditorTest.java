/*
 * Before each test, installs the sample plug-in, creates a new node through the manager registered
 * for the scale plug-in, and sets its first custom parameter to "5". One test presses OK in the
 * node's dialog and checks what the node writes back. The other runs the edit model action, then
 * polls the node's temporary folder for a fresh, non-empty edit.log and checks that it lists the
 * parameters and support files handed to the plug-in's edit script.
 */
package it.velrotix.integration.customnode.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.customnode.Samples;
import it.velrotix.integration.customnode.workflow.CustomNode;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The editor of a myNODE node as the host opens it, under Xvfb: its dialog and its edit model action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CustomGNodeEditorTest
{
	@TempDir
	Path dir;

	private EditedNode<CustomNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		Samples.install(dir.resolve("prefs").toFile());
		edited = new EditedNode<>(Samples.DESCRIPTOR, dir.toFile(), geometry -> newNode(geometry));
		edited.node.getCustomParameters().get(0).setStringValue("5");
	}

	private static CustomNode newNode(it.velrotix.workflow.DefaultWorkflowGeometry geometry)
	{
		try
		{
			// The manager's id is the CustomNode class name plus ".scale", the plug-in's node
			// name; the node is created at 0, 0, 0.
			return (CustomNode) ((CustomNodeManager) geometry.getNodeLibrary()
				.getNodeManager(CustomNode.class.getName() + ".scale")).newNode(geometry, 0, 0, 0);
		}
		catch (Exception ex)
		{
			// Checked exceptions are rethrown unchecked so that this method can serve as the node
			// factory given to EditedNode.
			throw new IllegalStateException(ex);
		}
	}

	@Test
	void okSavesTheCustomParameters()
	{
		edited.node.setTimeout(30);
		// The handler clicks OK as soon as the dialog appears, so showDialog must return true.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("5", edited.node.toXMLElement().getStringAttribute("customparameter_GAIN"));
		// NEGATE was never set, so its saved value is "false"; the timeout set before the dialog
		// must survive OK.
		assertEquals("false", edited.node.toXMLElement().getStringAttribute("customparameter_NEGATE"));
		assertEquals(30, edited.node.getTimeout());
	}

	@Test
	void editModelRunsThePluginsEditScriptWithTheParameters() throws Exception
	{
		// the host names its open project so
		System.setProperty("frontier.prj", dir.toFile().getName());
		// the node's temporary folder is the system's: only a log written from now on is this edit's
		long start = System.currentTimeMillis() - 1000;
		// The action is found by its label, filled in with the node name "Scale".
		edited.perform(edited.action(String.format(CustomNodeManager.getString("customnode.label.model.edit"), "Scale")));
		Optional<Path> log = Optional.empty();
		// Polls up to 100 times at 100 ms, about ten seconds in all, for the edit script's log.
		for (int i = 0; i < 100 && log.isEmpty(); i++)
		{
			Thread.sleep(100);
			try (Stream<Path> files = Files.walk(edited.node.getTempDir().toPath()))
			{
				log = files.filter(f -> f.getFileName().toString().equals("edit.log") && f.toFile().length() > 0
					&& f.toFile().lastModified() >= start).findFirst();
			}
		}
		String handed = Files.readString(log.orElseThrow());
		// The edit script gets each parameter as a NAME=value line and each support file as
		// SUPPORT_FILE_n with its path in the installed plug-in folder.
		assertTrue(handed.contains("GAIN=5\n"), handed);
		assertTrue(handed.contains("SUPPORT_FILE_0=" + new File(dir.toFile(), "prefs/plugins/customnodes/scale/params.txt")), handed);
	}
}
