/*
 * Exercises the sync block inside the workflow editor. It places a pair with one click of a
 * manager's add-node tool, undoes that placement when the second node is refused, and saves a name
 * typed in the configuration dialog. Geometries come from SyncBlockTest.read, so the same
 * descriptor list backs both files.
 */
package it.velrotix.integration.logicsync;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.SyncStartNode;
import it.velrotix.integration.logicsync.workflow.library.SyncEndNodeManager;
import it.velrotix.integration.logicsync.workflow.library.SyncStartNodeManager;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Placing and configuring the sync block as the host's workflow editor does, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SyncEditingTest
{
	@Test
	void aClickPlacesALinkedPairFiftyApart() throws Exception
	{
		DefaultWorkflowGeometry geometry = SyncBlockTest.read("<GEOMETRY/>");
		// A single click adds both nodes, start first, so list position 0 holds the start and
		// position 1 the end.
		new SyncStartNodeManager().getAddNodeTool(new WorkflowEditor(geometry.getWorkflowModel(), null)).doClick(new Point2D.Double(100, 200));
		SyncStartNode start = (SyncStartNode) geometry.getNodes().get(0);
		SyncEndNode end = (SyncEndNode) geometry.getNodes().get(1);
		// The end is offset by 50 on both axes from the click point: (100, 200) places the end at
		// (150, 250).
		assertEquals(List.of(100, 200, 150, 250), List.of(start.getX(), start.getY(), end.getX(), end.getY()));
		assertSame(end, start.getCompanion());
		assertSame(start, end.getCompanion());
	}

	@Test
	void aVetoedEndTakesBackTheStartPlacedBeforeIt() throws Exception
	{
		// the new start gets id 2, the new end id 3, whose name is taken
		DefaultWorkflowGeometry geometry = SyncBlockTest.read("""
			<GEOMETRY><NODE type="it.velrotix.procint.workflow.ExitNode" id="1" name="SyncEnd3"/></GEOMETRY>""");
		// With no title given, the handler answers the first dialog shown, here the refusal of the
		// end's name, by pressing OK.
		whenShown(dialog -> find(dialog, AbstractButton.class, "OK").doClick());
		// The end manager's tool also places a whole pair. Its end would be named SyncEnd3, which
		// node 1 already uses.
		new SyncEndNodeManager().getAddNodeTool(new WorkflowEditor(geometry.getWorkflowModel(), null)).doClick(new Point2D.Double(0, 0));
		// Only the node read from XML remains; the start placed first is removed together with the
		// refused end.
		assertEquals(List.of("SyncEnd3"), geometry.getNodes().stream().map(Node::getName).toList());
	}

	@Test
	void okSavesTheTypedName() throws Exception
	{
		DefaultWorkflowGeometry geometry = SyncBlockTest.read(SyncBlockTest.WORKFLOW);
		Node start = geometry.getNodeFromName("S");
		whenShown(dialog -> {
			// Row 1, column 1 is the value cell this test edits to rename the node.
			find(dialog, CategoryTable.class, null).setValueAt("Fork", 1, 1);
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(start.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null, new GNode(start, geometry.getWorkflowModel())));
		assertEquals("Fork", start.getName());
	}
}
