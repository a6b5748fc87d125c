/*
 * Opens AMESimParameterChooser directly twice on one model, answering each dialog from a callback
 * registered before showSelectDialog. The first call writes the driver file (absent at the start)
 * and lists the model's parameters with the preset selection highlighted, then is closed with OK.
 * The second call reuses that driver on a rewritten model, expects an introspection error label
 * and an empty table, and is cancelled. The chooser object keeps its selection across both calls.
 */
package it.velrotix.integration.amesim.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.amesim.job.AMESimJobTest;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The parameter chooser on the driver written from the node's default: an output's variables, and a model the driver can't read. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AMESimParameterChooserTest
{
	@TempDir
	Path dir;

	@Test
	void outputsListTheVariablesAndAnUnreadableModelSaysWhy() throws Exception
	{
		// The drivers folder does not exist yet; the first showSelectDialog must create this file,
		// and a later assertion expects it to contain AMESIM_INTROSPECTION.
		File driver = new File(dir.toFile(), "drivers/amepilotdriver.sh");
		File model = Files.writeString(dir.resolve("pump.ame"), AMESimJobTest.MODEL).toFile();
		AMESimParameterChooser chooser = new AMESimParameterChooser(null);
		// Preselects "area" so the callback can read the highlighted row: the expected text "2
		// area = pi * diameter**2 / 4" is the row count, the name and column 1.
		chooser.setSelectedParameter("area");
		// Slot 0 takes a text summary of the first dialog and slot 1 takes a boolean from the
		// second; both are checked after each call returns.
		Object[] shown = new Object[2];
		whenShown(JTable.class, dialog -> {
			JTable table = find(dialog, JTable.class, null);
			shown[0] = table.getRowCount() + " " + table.getValueAt(table.getSelectedRow(), 0) + " = " + table.getValueAt(table.getSelectedRow(), 1);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertEquals(AMESimParameterChooser.APPROVE_OPTION, chooser.showSelectDialog(driver, dir.toFile(), model, false));
		assertEquals("2 area = pi * diameter**2 / 4", shown[0]);
		assertTrue(Files.readString(driver.toPath()).contains("AMESIM_INTROSPECTION"));

		// The model is rewritten to a single parameter line, which the test expects the driver to
		// fail to introspect.
		Files.writeString(model.toPath(), "parameter speed = 1\n");
		// The message is formatted with 1 and an empty string, and the label is matched by prefix,
		// so any text that follows it is ignored.
		String error = String.format(AMESimNodeManager.getString("amesim.paramchooser.error.introspection"), 1, "");
		whenShown(JTable.class, dialog -> {
			shown[1] = findWhere(dialog, JLabel.class, l -> l.getText().startsWith(error)) != null && find(dialog, JTable.class, null).getRowCount() == 0;
			find(dialog, JButton.class, SwingUtils.CANCEL_LABEL).doClick();
		});
		assertEquals(AMESimParameterChooser.CANCEL_OPTION, chooser.showSelectDialog(driver, dir.toFile(), model, true));
		assertEquals(true, shown[1]);
		// Cancel leaves the selection made before the second call in place.
		assertEquals("area", chooser.getSelectedParameter());
	}
}
