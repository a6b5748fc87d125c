/*
 * Opens the parameter chooser's dialog on a node with a stubbed introspection of one parameter, x.
 * It checks that the chooser fills its tree linkers and refreshes its link buttons on the event
 * thread. The overridden hooks only record which thread calls them, and a watcher disposes the
 * dialog as soon as it shows.
 */
package it.velrotix.integration.utils.parameterchooser;

import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The parameter chooser's dialog as a node's editor opens it. */
class ParameterChooserTest
{
	@Test
	void theTreeLinkersAndTheirButtonsAreBuiltOnTheEventThread() throws Exception
	{
		DefaultWorkflowGeometry geometry = new DefaultWorkflowGeometry(null, new NodeLibrary(true));
		GridApplicationNode node = new GridApplicationNode(geometry, "Model", 0, 0, 0)
		{
		};
		Element introspection = XMLUtils.read(new StringReader("<INPUT_INTRO><PARAMETER name='x'/></INPUT_INTRO>")).getDocumentElement();
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// The chooser gets a workflow editor placed in a sized frame, which is never made visible
		// and is disposed once showSelectDialog returns.
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(geometry), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		ParameterChooser chooser = new ParameterChooser(null, node, workflowEditor)
		{
			protected Element loadIntrospection(boolean forceRefresh)
			{
				return introspection;
			}

			protected void initTreeLinkerList(Element element)
			{
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}

			public void refreshLinkButtons()
			{
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}

			protected void okAction()
			{
			}
		};
		// The dialog's title is the resource text, a colon and the node's name, here Model.
		whenShown(IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.title.parameterchooser") + ": " + node.getName(),
			JDialog::dispose);
		chooser.showSelectDialog();
		frame.dispose();
		// Each hook must have run exactly once, and both times on the event thread.
		assertEquals(List.of(true, true), onEventThread);
	}
}
