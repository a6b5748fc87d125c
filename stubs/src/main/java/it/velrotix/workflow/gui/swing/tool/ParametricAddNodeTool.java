package it.velrotix.workflow.gui.swing.tool;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.WorkflowPane;
import it.velrotix.workflow.library.NodeManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** Host stand-in: ParametricAddNodeTool, the tool that places a new parametric node of a manager where it is clicked. */
public class ParametricAddNodeTool extends AbstractWorkflowTool
{
	/** The data classes a parametric node may hold, and their names. */
	private static final Class<?>[] TYPES = { Double.class, double[].class, double[][].class, String.class, FrontierDesignDB.class };
	private static final String[] TYPE_NAMES = { "Scalar", "Vector", "Matrix", "String", "Design DB" };

	private final NodeManager nodeManager;

	public ParametricAddNodeTool(WorkflowEditor workflowEditor, NodeManager nodeManager)
	{
		super(workflowEditor, nodeManager.getToolBarSmallIcon(), nodeManager.getDescriptorName());
		this.nodeManager = nodeManager;
	}

	@Override
	public void processMouseReleased(WorkflowPane workflowPane, MouseEvent evt)
	{
		WorkflowModel model = workflowEditor.getWorkflowModel();
		try
		{
			model.addNode(nodeManager.newNode(model.getWorkflowGeometry(), 0, evt.getX(), evt.getY()));
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** The action of a parametric node's popup that sets another data class on the node, chosen in a dialog. */
	public static class ChangeTypeAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final DefaultNodeConfigurationEditor<? extends ParametricNode> editor;

		public ChangeTypeAction(DefaultNodeConfigurationEditor<? extends ParametricNode> editor)
		{
			super("Change Type");
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e)
		{
			ParametricNode node = editor.getNode();
			int current = java.util.Arrays.asList(TYPES).indexOf(node.getDataType());
			Object chosen = JOptionPane.showInputDialog(editor, null, (String) getValue(NAME), JOptionPane.QUESTION_MESSAGE, null,
				TYPE_NAMES, current < 0 ? TYPE_NAMES[0] : TYPE_NAMES[current]);
			int index = java.util.Arrays.asList(TYPE_NAMES).indexOf(chosen);
			if (index < 0)
			{
				return;
			}
			try
			{
				node.setDataType(TYPES[index]);
			}
			catch (WorkflowModelVetoException ex)
			{
				JOptionPane.showMessageDialog(editor, ex.getMessage(), (String) getValue(NAME), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
