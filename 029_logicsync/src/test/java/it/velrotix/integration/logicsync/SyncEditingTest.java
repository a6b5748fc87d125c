package it.velrotix.integration.logicsync;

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

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Placing and configuring the sync block as the host's workflow editor does, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SyncEditingTest
{
	/** Once a dialog shows, runs the action on it in the event thread. */
	static void whenShown(Consumer<JDialog> action)
	{
		Thread watcher = new Thread(() -> {
			while (true)
			{
				for (Window window : Window.getWindows())
				{
					if (window instanceof JDialog && window.isShowing())
					{
						SwingUtilities.invokeLater(() -> action.accept((JDialog) window));
						return;
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** @return the first component of that class below the container (a button: with that text) */
	static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
			{
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	@Test
	void aClickPlacesALinkedPairFiftyApart() throws Exception
	{
		DefaultWorkflowGeometry geometry = SyncBlockTest.read("<GEOMETRY/>");
		new SyncStartNodeManager().getAddNodeTool(new WorkflowEditor(geometry.getWorkflowModel(), null)).doClick(new Point2D.Double(100, 200));
		SyncStartNode start = (SyncStartNode) geometry.getNodes().get(0);
		SyncEndNode end = (SyncEndNode) geometry.getNodes().get(1);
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
		whenShown(dialog -> find(dialog, AbstractButton.class, "OK").doClick());
		new SyncEndNodeManager().getAddNodeTool(new WorkflowEditor(geometry.getWorkflowModel(), null)).doClick(new Point2D.Double(0, 0));
		assertEquals(List.of("SyncEnd3"), geometry.getNodes().stream().map(Node::getName).toList());
	}

	@Test
	void okSavesTheTypedName() throws Exception
	{
		DefaultWorkflowGeometry geometry = SyncBlockTest.read(SyncBlockTest.WORKFLOW);
		Node start = geometry.getNodeFromName("S");
		whenShown(dialog -> {
			find(dialog, CategoryTable.class, null).setValueAt("Fork", 1, 1);
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(start.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null, new GNode(start, geometry.getWorkflowModel())));
		assertEquals("Fork", start.getName());
	}
}
