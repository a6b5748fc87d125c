/*
 * Opens the Lookup Table configuration dialog on a node tied to table Work and switches it to
 * Designs. It then checks what OK stores: the table name, the new table's variable names and
 * ranges, and the port name each linked data node now maps to. The workflow links inputs x and y
 * and outputs z and Cat, so the remapping of each one shows on its port.
 */
package it.velrotix.integration.lut.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.lut.workflow.LUTNode;
import it.velrotix.integration.lut.workflow.library.LUTNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Lookup Table editor as the host opens it, under Xvfb: another table chosen, its variables mapped, OK saving the node. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LUTGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void choosingATableMapsTheLinkedNodesToItsVariablesAndOkSavesThem() throws Exception
	{
		// Work's variables are a, y and z, so x has no variable there, and switching to Designs
		// changes its mapping.
		Files.writeString(dir.resolve("w.csv"), "id,category,in:a,in:y,out:z\n1,Good,1,2,3\n");
		// Design 2 lacks y and has z of -1. The ranges are therefore x_mean 1 to 5, y 2 to 2 with
		// the blank skipped, and z -1 to 3.
		Files.writeString(dir.resolve("d.csv"), "id,category,in:x_mean,in:y,out:z\n1,Good,1,2,3\n2,Good,5,,-1\n");
		// %s selects InputNode or OutputNode. The node names given here are what gets matched
		// against table variables.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(LUTNodeManager.class.getResource("/it/velrotix/integration/lut/nodemanagers.list"),
			"<GEOMETRY><DESIGN_TABLE name='Work' file='" + dir.resolve("w.csv") + "'/><DESIGN_TABLE name='Designs' file='"
			+ dir.resolve("d.csv") + "'/><NODE type='" + LUTNode.class.getName() + "' id='1' name='LUT1' TABLE_NAME_ATTR='Work'/>"
			+ String.format(data, "Input", 2, "x", "Double") + String.format(data, "Input", 3, "y", "Double")
			+ String.format(data, "Output", 4, "z", "Double") + String.format(data, "Output", 5, "Cat", "String")
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='3' fromconnector='2' to='1' toconnector='1'/>"
			+ "<EDGE from='1' fromconnector='3' to='4' toconnector='0'/><EDGE from='1' fromconnector='3' to='5' toconnector='0'/>"
			+ "</GEOMETRY>", dir.toFile());
		LUTNode node = (LUTNode) geometry.getNodeFromName("LUT1");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		whenShown(editor.getTitle(), dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			// Every row carrying the table-selection label is set; there is no break after the
			// first.
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (LUTNodeManager.getString("lut.label.select.lut").equals(table.getValueAt(row, 0)))
				{
					table.setValueAt("Designs", row, 1);
				}
			}
			// Queued on the event thread, so OK is pressed only after events already pending from
			// the table edit have been handled.
			SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		});
		assertTrue(editor.showEditorDialog(null, null, new GNode(node, new WorkflowModel(geometry))));
		assertEquals("Designs", node.getTableName());
		assertArrayEquals(new String[] { "x_mean", "y", "z" }, node.getVariablesName());
		assertArrayEquals(new double[] { 1, 2, -1 }, node.getMinima());
		assertArrayEquals(new double[] { 5, 2, 3 }, node.getMaxima());
		// x by the name of its mean, y and z by their own names, Cat by none
		assertEquals("x_mean", ((NamePort) node.getPort(1, 2)).getName());
		assertEquals("y", ((NamePort) node.getPort(1, 3)).getName());
		assertEquals("z", ((NamePort) node.getPort(3, 4)).getName());
		assertEquals(LUTNode.NOT_DEFINED_LABEL, ((NamePort) node.getPort(3, 5)).getName());
	}
}
