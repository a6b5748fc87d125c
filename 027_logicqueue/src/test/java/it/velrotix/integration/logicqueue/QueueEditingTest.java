/*
 * Places and edits queue nodes through the workflow editor's tools and node editors. edit
 * registers a handler that fills every table row with the given label, presses OK, and then opens
 * the node's configuration editor. The tests cover placing a linked start/end pair by click and by
 * drop, undoing a start when its end cannot be added, setting the block length from either node,
 * and saving an end whose start has been removed.
 */
package it.velrotix.integration.logicqueue;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.gui.swing.tool.AddQueueNodeTool;
import it.velrotix.integration.logicqueue.workflow.library.QueueEndNodeManager;
import it.velrotix.integration.logicqueue.workflow.library.QueueStartNodeManager;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.WorkflowTransfer;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Placing and configuring the queue block as the host's workflow editor does, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class QueueEditingTest
{
	/** Opens the node's editor as the start does, types the value in the row of that label and presses OK. */
	private static boolean edit(DefaultWorkflowGeometry geometry, Node node, String label, String value)
	{
		// The handler is registered before showEditorDialog; it sets every row whose first column
		// matches the label.
		whenShown(dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (label.equals(table.getValueAt(row, 0)))
				{
					table.setValueAt(value, row, 1);
				}
			}
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// Returns whether the editor dialog was accepted.
		return node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null, new GNode(node, geometry.getWorkflowModel()));
	}

	@Test
	void clickAndDropEachPlaceALinkedPairFiftyApart() throws Exception
	{
		DefaultWorkflowGeometry geometry = QueueBlockTest.read("<GEOMETRY/>");
		WorkflowEditor editor = new WorkflowEditor(geometry.getWorkflowModel(), null);
		// The start manager's add tool places both nodes of a block.
		AddQueueNodeTool tool = (AddQueueNodeTool) new QueueStartNodeManager().getAddNodeTool(editor);
		// A click at (100,200) places the start there and its end 50 further on each axis, at
		// (150,250).
		tool.doClick(new Point2D.Double(100, 200));
		// Dropping on a new canvas at (10,20) places a second linked pair, nodes 2 and 3 of the
		// list.
		Transferable drop = tool.getTransferable();
		((WorkflowTransfer) drop.getTransferData(drop.getTransferDataFlavors()[0]))
			.performTransfer(new WorkflowCanvas(geometry.getWorkflowModel(), 0), new Point(10, 20));
		List<Node> nodes = geometry.getNodes();
		assertEquals(4, nodes.size());
		QueueStartNode start = (QueueStartNode) nodes.get(0);
		QueueEndNode end = (QueueEndNode) nodes.get(1);
		assertEquals(List.of(100, 200, 150, 250), List.of(start.getX(), start.getY(), end.getX(), end.getY()));
		assertSame(end, start.getCompanion());
		assertSame(start, end.getCompanion());
		assertSame(nodes.get(3), ((QueueStartNode) nodes.get(2)).getCompanion());
		assertEquals(List.of(10, 20), List.of(nodes.get(2).getX(), nodes.get(2).getY()));
	}

	@Test
	void aVetoedEndTakesBackTheStartPlacedBeforeIt() throws Exception
	{
		// the new start gets id 2, the new end id 3, whose name is taken
		DefaultWorkflowGeometry geometry = QueueBlockTest.read("""
			<GEOMETRY><NODE type="it.velrotix.procint.workflow.ExitNode" id="1" name="QueueEnd3"/></GEOMETRY>""");
		// Presses OK on the dialog raised when the end's name is taken.
		whenShown(dialog -> find(dialog, AbstractButton.class, "OK").doClick());
		new QueueEndNodeManager().getAddNodeTool(new WorkflowEditor(geometry.getWorkflowModel(), null)).doClick(new Point2D.Double(0, 0));
		// Only the original node is left, because the start placed for the vetoed end was removed
		// as well.
		assertEquals(List.of("QueueEnd3"), geometry.getNodes().stream().map(Node::getName).toList());
	}

	@Test
	void startEditorSavesTheTypedLength() throws Exception
	{
		DefaultWorkflowGeometry geometry = QueueBlockTest.read(QueueBlockTest.WORKFLOW);
		QueueStartNode start = (QueueStartNode) geometry.getNodeFromName("QS");
		// The start's editor stores the typed 4 as its queue length.
		assertTrue(edit(geometry, start, QueueStartNodeManager.getString("logicqueue.start.label.concurrent.evaluations"), "4"));
		assertEquals(4, start.getQueueLength());
	}

	@Test
	void endEditorSetsTheLengthOfItsStart() throws Exception
	{
		DefaultWorkflowGeometry geometry = QueueBlockTest.read(QueueBlockTest.WORKFLOW);
		// Editing the end sets the length on its companion start.
		assertTrue(edit(geometry, geometry.getNodeFromName("QE"), QueueEndNodeManager.getString("logicqueue.end.label.concurrent.evaluations"), "3"));
		assertEquals(3, ((QueueStartNode) geometry.getNodeFromName("QS")).getQueueLength());
	}

	@Test
	void endEditorWithItsStartDeletedStillSavesTheName() throws Exception
	{
		DefaultWorkflowGeometry geometry = QueueBlockTest.read(QueueBlockTest.WORKFLOW);
		Node end = geometry.getNodeFromName("QE");
		// The start is taken out of the node list directly, so the end's companion no longer
		// belongs to the geometry.
		geometry.getNodes().remove(geometry.getNodeFromName("QS"));
		assertTrue(edit(geometry, end, QueueEndNodeManager.getString("logicqueue.end.label.name"), "Release"));
		assertEquals("Release", end.getName());
	}
}
