/*
 * Drives the JMAG node's editor through EditedNode on a node built by JMagJobTest.read. One test
 * renames the node in the settings table and presses OK. The other runs the Edit Model action with
 * the JMAG program in the preferences pointing at a shell script, then restores that preference,
 * or removes it if it was unset.
 */
package it.velrotix.integration.jmag.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.jmag.JMagUtils;
import it.velrotix.integration.jmag.job.JMagJobTest;
import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The JMAG editor as the host opens it, under Xvfb: OK saving its settings, Edit Model opening the project in JMAG. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JMagGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheSettings() throws Exception
	{
		JMagNode node = JMagJobTest.read(dir, "");
		EditedNode<JMagNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				// The row is found by its localized label, so the test does not depend on the row
				// order.
				if (JMagNodeManager.getString("jmag.label.name").equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt("Motor", row, 1);
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("Motor", node.getName());
		// Renaming leaves the node on the project it was read with.
		assertEquals(dir.resolve("m.jproj").toUri(), node.getModelFile());
	}

	@Test
	void editModelOpensTheProjectInTheJMagOfThePreferences() throws Exception
	{
		Path designer = dir.resolve("designer.exe");
		Path opened = dir.resolve("opened.txt");
		// The script writes its arguments to opened.txt, so the test can see which file was passed
		// to it.
		Files.writeString(designer, "#!/bin/sh\necho \"$@\" > " + opened + "\n");
		designer.toFile().setExecutable(true);
		Preferences prefs = Preferences.userNodeForPackage(JMagUtils.class);
		String saved = prefs.get("jmag.properties.exefile", null);
		prefs.put("jmag.properties.exefile", designer.toString());
		try
		{
			new JMagUtils();
			JMagNode node = JMagJobTest.read(dir, "");
			EditedNode<JMagNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
			edited.perform(edited.action(JMagNodeManager.getString("jmag.label.edit.model")));
			// Polls up to 100 times at 100 ms, ten seconds in all, since the file appears only
			// once the script has run.
			for (int i = 0; i < 100 && !Files.exists(opened); i++)
			{
				Thread.sleep(100);
			}
			// The script's arguments must equal the project's absolute path.
			assertEquals(new File(node.getModelFile()).getAbsolutePath(), Files.readString(opened).trim());
		}
		finally
		{
			if (saved == null)
				prefs.remove("jmag.properties.exefile");
			else
				prefs.put("jmag.properties.exefile", saved);
		}
	}
}
