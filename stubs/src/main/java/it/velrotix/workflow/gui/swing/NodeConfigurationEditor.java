package it.velrotix.workflow.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** Host stand-in: NodeConfigurationEditor of the workflow platform, the editor panel a node manager gives for its nodes. */
public abstract class NodeConfigurationEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	public NodeConfigurationEditor()
	{
		super(new BorderLayout());
	}

	/** @return the title of the editor's window */
	public abstract String getTitle();

	/** @return the actions the editor offers on this node */
	public abstract Action[] getActions(WorkflowEditor workflowEditor, GNode gnode);

	/** @return the actions the node's graph node offers of itself, without a workflow editor; none here */
	public Action[] getActions(GNode gnode)
	{
		return new Action[0];
	}

	/** Adds the editor's actions on the node to the node's popup menu. */
	public void customizePopupMenu(WorkflowEditor workflowEditor, GNode gnode, JPopupMenu popupMenu)
	{
		for (Action action : getActions(workflowEditor, gnode))
			popupMenu.add(action);
	}

	/**
	 * Edits the node in a modal window with OK and Cancel buttons.
	 *
	 * @param parent the component the window is shown over, or null
	 * @param workflowEditor the editor of the workflow holding the node, or null
	 * @return true when OK was pressed and the edits were saved to the node
	 */
	public abstract boolean showEditorDialog(Component parent, WorkflowEditor workflowEditor, GNode gnode);
}
