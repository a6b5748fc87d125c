/*
 * Drives the MADYMO node's configuration editor through real Swing dialogs. Each dialog is
 * scripted by a whenShown callback that is registered before the action that opens it. The first
 * test picks an output in the result-file chooser, then checks the port and the saved
 * introspection. The second edits and then resets the custom driver script and opens the input
 * deck. The third opens the preferences page from the node's actions. Each test builds its node in
 * its own temporary directory, so no state passes between tests.
 */
package it.velrotix.integration.madymo.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.editDriver;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.shownInVisual;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.job.MADYMOJobTest;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.PreferencesDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The MADYMO editor as the host opens it, under Xvfb: an output picked in the chooser after a short run, Edit Driver, Edit Input Deck, Preferences. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MADYMOGNodeEditorTest
{
	/**
	 * A fresh directory for each test, holding the deck, the workflow files and the node's user
	 * data.
	 */
	@TempDir
	Path dir;

	/**
	 * Delegates to MADYMOJobTest.programs once for the class, the same program setup the job tests
	 * use.
	 */
	@BeforeAll
	static void programs()
	{
		MADYMOJobTest.programs();
	}

	@Test
	void okSavesTheOutputPickedInTheChooser() throws Exception
	{
		// The node starts with an output port on the chest's minimum-time parameter, and the
		// chooser pick below must replace it with the maximum value.
		MADYMONode node = MADYMOJobTest.read(dir, new String[] { "java.lang.Double", MADYMOJobTest.CHEST + "/PARAMETER[@paramtype=\"mintime\"]",
			"/1/1/1 (/Occupant/Chest) - CG", "Linear displacement" });
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// The callback must be in place before showEditorDialog, at the end of the test, opens the
		// dialog; everything the test does inside the editor happens here.
		whenShown(editor.getTitle(), dialog -> {
			CategoryTable outputs = find(find(dialog, MADYMODataOutputConnectorEditor.class, null), CategoryTable.class, null);
			// Starting an edit of row 1, column 1 installs the cell editor, and its button with no
			// text is the search button that opens the chooser.
			outputs.editCellAt(1, 1);
			JButton search = findWhere((Container) outputs.getEditorComponent(), JButton.class, b -> b.getText() == null || b.getText().isEmpty());
			// The chooser is matched only by a title ending in the deck name sled.xml.
			whenShown(d -> d.getTitle() != null && d.getTitle().endsWith("sled.xml"), chooser -> {
				// the acceleration's Res maximum, a leaf of the run's peak file
				JTree tree = find(chooser, JTree.class, null);
				// getRowCount grows as rows expand, and it is re-read on each pass, so children
				// that appear during the loop are expanded too.
				for (int row = 0; row < tree.getRowCount(); row++)
				{
					tree.expandRow(row);
				}
				for (int row = 0; row < tree.getRowCount(); row++)
				{
					Object[] path = tree.getPathForRow(row).getPath();
					// Builds each row's path as "/type:name" plus paramtype for every element; the
					// wanted leaf ends in "Linear acceleration:CG/:Res/:Maximum valuemaxvalue".
					String names = "";
					for (Object element : path)
					{
						XMLElement xml = (XMLElement) ((DefaultMutableTreeNode) element).getUserObject();
						names += "/" + xml.getStringAttribute("type", "") + ":" + xml.getStringAttribute("name", "") + xml.getStringAttribute("paramtype", "");
					}
					if (names.endsWith("Linear acceleration:CG/:Res/:Maximum valuemaxvalue"))
					{
						Rectangle bounds = tree.getRowBounds(row);
						// A synthetic press with click count 2, two pixels inside the row's
						// bounds, picks the leaf as a double click would.
						tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 2, bounds.y + 2, 2, false));
					}
				}
				// The chooser is confirmed first; the outer OK is queued with invokeLater, so it
				// runs only after the chooser's handling has returned to the event queue.
				find(chooser, JButton.class, SwingUtils.OK_LABEL).doClick();
				SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
			});
			// Closes the dialog that shows the perform message once its work ends, so the search
			// can go on to the chooser.
			closeWhenDone(MADYMONodeManager.getString("madymo.intro.message.perform"));
			search.doClick();
		});
		// Returns true only for OK; the GNode wraps the node in a model over the node's own
		// geometry.
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(node.getWorkflowGeometry()))));
		// After OK, the port at connector 3, index 2 carries the picked leaf: the maximum-value
		// XPath and the acceleration type.
		MADYMOPort port = (MADYMOPort) node.getPort(3, 2);
		assertEquals(MADYMOJobTest.CHEST + "/PARAMETER[@paramtype=\"maxvalue\"]", port.getXPath());
		assertEquals("Linear acceleration", port.getParamType());
		// the introspection is kept with the deck's signature
		String intro = Files.readString(node.getUsrDataDir().toPath().resolve("introspection.xml"), StandardCharsets.UTF_16);
		assertTrue(intro.contains("VAR_NAME=\"VELOCITY\"") && intro.contains("HIC36"), intro);
	}

	@Test
	void editDriverKeepsACustomDriverUntilDefaultAndEditInputDeckShowsTheDeck() throws Exception
	{
		EditedNode<MADYMONode> edited = new EditedNode<>(MADYMONodeManager.class.getResource("/it/velrotix/integration/madymo/nodemanagers.list"),
			dir.toFile(), geometry -> new MADYMONode(geometry, 0, 0, 0));
		File deck = Files.writeString(dir.resolve("sled.xml"), "<MADYMO/>\n").toFile();
		edited.node.setInputDeck(deck);
		File custom = edited.node.getCustomDriverFile();
		String title = MADYMONodeManager.getString("madymo.label.editor.driver.title") + edited.node.getName();
		String action = MADYMONodeManager.getString("madymo.label.edit.driver");
		// The text returned by editDriver must contain SOLVER_RUN_OPTIONS, and the typed script
		// must then be found unchanged in the custom driver file.
		assertTrue(editDriver(edited, action, title, "#!/bin/sh\necho custom\n").contains("SOLVER_RUN_OPTIONS"));
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(custom.toPath()));
		// Running the action again and clicking Default in its dialog deletes the custom file.
		whenShown(title, dialog -> find(dialog, JButton.class, "Default").doClick());
		edited.perform(edited.action(action));
		assertFalse(custom.exists());

		// the stand-in xmadgic shows the deck in the program VISUAL names (see the pom): here a copy (EditorDialogs)
		assertEquals("<MADYMO/>\n", shownInVisual(() -> edited.perform(edited.action(MADYMONodeManager.getString("madymo.label.edit.inputdeck")))));
	}

	@Test
	void preferencesShowTheMADYMOPageWithTheExecutable() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(MADYMONodeManager.class.getResource("/it/velrotix/integration/madymo/nodemanagers.list"),
			dir.toFile());
		MADYMONode node = new MADYMONode(geometry, 0, 0, 0);
		geometry.addNode(node);
		WorkflowModel model = new WorkflowModel(geometry);
		// The external-application preferences are set on the dialog that the node's Preferences
		// action opens.
		PreferencesDialog preferences = new PreferencesDialog(null, "Preferences");
		preferences.setExternalApplicationsPreferences(MADYMOUtils.getInstance());
		// Holds what the callback reads inside the dialog (the selected category and the
		// executable's text), so both can be asserted after the action returns.
		String[] shown = new String[2];
		whenShown("Preferences", dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			// The selected row's name tells which page the dialog opened on.
			shown[0] = String.valueOf(table.getValueAt(table.getSelectedRow(), 0));
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (MADYMONodeManager.getString("madymo.label.prefs.madymoexe").equals(table.getValueAt(row, 0)))
				{
					shown[1] = ((Property) table.getValueAt(row, 1)).getValueAsText();
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// Only the action whose NAME is the preferences label is fired, with a bare ActionEvent
		// whose source is a new button.
		for (Action action : node.getNodeManager().getNodeConfigurationEditor().getActions(new WorkflowEditor(model, preferences), new GNode(node, model)))
		{
			if (MADYMONodeManager.getString("madymo.label.preferences").equals(action.getValue(Action.NAME)))
			{
				action.actionPerformed(new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, null));
			}
		}
		assertEquals(MADYMONodeManager.getString("madymo.label.prefs.general"), shown[0]);
		// The executable's path must end in stubs/bin/madymo, the program the test build provides.
		assertTrue(shown[1].endsWith("stubs/bin/madymo"), shown[1]);
	}
}
