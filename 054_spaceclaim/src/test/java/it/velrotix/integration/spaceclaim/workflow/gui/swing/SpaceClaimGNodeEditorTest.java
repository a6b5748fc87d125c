/*
 * Opens the node's editor dialog, sets the preferred unit to millimetres in its settings table,
 * and presses Edit Model and then OK. It then checks that the unit was saved and that the model
 * file was opened.
 */
package it.velrotix.integration.spaceclaim.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.spaceclaim.remote.SpaceClaimIntegrationTest;
import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The SpaceClaim editor as the host opens it, under Xvfb: the unit set and saved, the model opened by Edit Model. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SpaceClaimGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheUnitAndEditModelOpensTheModel() throws Exception
	{
		SpaceClaimNode node = SpaceClaimIntegrationTest.read(dir, "");
		EditedNode<SpaceClaimNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		String unit = SpaceClaimNodeManager.getString("spaceclaim.label.preferredunit");
		String edit = SpaceClaimNodeManager.getString("spaceclaim.label.edit.model");
		whenShown(edited.editor.getTitle(), dialog -> {
			CategoryTable settings = find(dialog, CategoryTable.class, null);
			// Finds the row by its label in column 0 and writes the unit into column 1.
			for (int row = 0; row < settings.getRowCount(); row++)
			{
				if (unit.equals(settings.getValueAt(row, 0)))
				{
					settings.setValueAt(SpaceClaimNode.UNIT_MILLIMETERS, row, 1);
				}
			}
			// The Edit Model button is matched by the name of its action rather than by its text.
			findWhere(dialog, JButton.class, b -> b.getAction() != null && edit.equals(b.getAction().getValue(Action.NAME))).doClick();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals(SpaceClaimNode.UNIT_MILLIMETERS, node.getPreferredUnit());
		File opened = dir.resolve("part.scdoc.opened").toFile();
		// Polls up to 100 times at 100 ms, about 10 s in all, for the opened copy to appear, since
		// the opening may finish after the dialog has closed.
		for (int i = 0; i < 100 && !opened.exists(); i++)
		{
			Thread.sleep(100);
		}
		// The opened file must hold MODEL unchanged, as read wrote it.
		assertEquals(SpaceClaimIntegrationTest.MODEL, Files.readString(opened.toPath()));
		// the session that Edit Model opened, left open for the user, ends with the test
		WindowsUtils.killPid(Integer.parseInt(Files.readString(dir.resolve(".pid")).trim()));
	}
}
