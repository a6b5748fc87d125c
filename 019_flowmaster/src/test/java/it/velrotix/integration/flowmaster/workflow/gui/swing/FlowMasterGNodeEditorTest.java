/*
 * Drives the Flowmaster editor dialog as the host opens it through EditedNode. whenShown callbacks
 * act on the dialog once it appears, and showDialog is expected to return true after OK.
 * Settings-table rows are found by their label, the introspection window's log pane is read on the
 * event thread, and Open Network is checked by waiting for a .shown file in the node's temp dir.
 */
package it.velrotix.integration.flowmaster.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.flowmaster.remote.FlowMasterIntegrationTest;
import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Flowmaster editor as the host opens it, under Xvfb, the stand-in host reporting Windows. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FlowMasterGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Finds the row whose first column equals the manager's label for the key; an unknown label
	 * throws with the key as its message.
	 */
	private static int row(CategoryTable settings, String labelKey)
	{
		for (int row = 0; row < settings.getRowCount(); row++)
			if (FlowMasterNodeManager.getString(labelKey).equals(settings.getValueAt(row, 0)))
				return row;
		throw new IllegalArgumentException(labelKey);
	}

	/** @return the pane's text, read in the event thread, which writes the introspection's log into it meanwhile */
	private static String text(JEditorPane pane)
	{
		// getText runs on the event thread, and get blocks until it has run. Any failure counts as
		// empty text, so the caller's check just finds no match.
		FutureTask<String> text = new FutureTask<>(pane::getText);
		SwingUtilities.invokeLater(text);
		try
		{
			return text.get();
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	private static String setAndRead(CategoryTable settings, String labelKey, String value, String readKey)
	{
		// Sets column 1 of the labelled row, then reads another row's Property as text to see what
		// the change did to it.
		settings.setValueAt(value, row(settings, labelKey), 1);
		return ((Property) settings.getValueAt(row(settings, readKey), 1)).getValueAsText();
	}

	@Test
	void okSavesTheNetworkChosenAndOnlyWindowsAuthenticationClearsTheDatabaseUser() throws Exception
	{
		// db_username starts as fmuser.
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "selected_network='0' db_username='fmuser'");
		EditedNode<FlowMasterNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		List<String> dbUser = new ArrayList<String>();
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			settings.expandAll();
			// Value 1 picks network 1, Startup.
			settings.setValueAt("1", row(settings, "flowmaster.label.networks.names"), 1);
			// Authentication false keeps fmuser and true then clears it, so the list becomes
			// fmuser and "".
			dbUser.add(setAndRead(settings, "flowmaster.label.authentication", "false", "flowmaster.label.db_username"));
			dbUser.add(setAndRead(settings, "flowmaster.label.authentication", "true", "flowmaster.label.db_username"));
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(List.of("fmuser", ""), dbUser);
		XMLElement xml = node.toXMLElement();
		// The saved XML holds selected_network 1, with network_1 Startup of type ST.
		assertEquals(1, xml.getIntAttribute("selected_network", 0));
		assertEquals("Startup", xml.getStringAttribute("network_1"));
		assertEquals("ST", xml.getStringAttribute("simulationType_1"));
	}

	@Test
	void findNetworksRefillsTheNetworkList() throws Exception
	{
		// network_number 1 keeps only Loop, so a second network can only come from Find Networks.
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "network_number='1' selected_network='0'");
		EditedNode<FlowMasterNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(edited.editor.getTitle(), dialog -> {
			// the introspection's window, once the job has ended (its exit value logged, OK enabled again)
			String ended = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.exitvalue");
			// A nested whenShown waits for another window whose log pane holds the exit-value
			// message and whose OK is enabled, then clicks that OK.
			whenShown(window -> window != dialog && find(window, JEditorPane.class, null) != null
				&& text(find(window, JEditorPane.class, null)).contains(ended) && find(window, JButton.class, SwingUtils.OK_LABEL).isEnabled(),
				window -> find(window, JButton.class, SwingUtils.OK_LABEL).doClick());
			find(dialog, JButton.class, FlowMasterNodeManager.getString("flowmaster.netfinder.button")).doClick();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// After Find Networks and OK, the node lists both networks, with Startup second and its
		// end time of 120.
		assertTrue(edited.showDialog());
		assertEquals(2, node.getNetworkPropertiesList().size());
		assertEquals("Startup", node.getNetworkPropertiesList().get(1).getNetwork());
		assertEquals(0.0 + 120, node.getNetworkPropertiesList().get(1).getEndTime());
	}

	@Test
	void openNetworkShowsTheNetworkInFlowmaster() throws Exception
	{
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "selected_network='0'");
		EditedNode<FlowMasterNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// Performs the editor action with that label.
		edited.perform(edited.action(FlowMasterNodeManager.getString("flowmaster.label.edit.title")));
		File tempDir = node.getTempDir();
		// Polls up to 200 times every 50 ms, about 10 seconds, for the .shown file.
		for (int wait = 0; wait < 200 && shown(tempDir) == null; wait++)
			Thread.sleep(50);
		// The copy shown holds Pressure Rise = 400, the value in the database.
		assertTrue(Files.readString(shown(tempDir)).contains("Pressure Rise = 400"));
	}

	/** @return the network shown (copied by the stand-in VISUAL of the module's tests), or null */
	private static Path shown(File dir) throws Exception
	{
		// try-with-resources closes the stream, since Files.walk keeps directories open until it
		// is closed.
		try (Stream<Path> files = Files.walk(dir.toPath()))
		{
			return files.filter(file -> file.toString().endsWith(".shown")).findFirst().orElse(null);
		}
	}
}
