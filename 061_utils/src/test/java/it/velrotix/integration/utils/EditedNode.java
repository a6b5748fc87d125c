package it.velrotix.integration.utils;

import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A node alone in a new workflow, with its editor opened and its actions run as the host does. */
public final class EditedNode<N extends Node>
{
	public final N node;
	public final NodeConfigurationEditor editor;
	private final GNode gnode;
	private final WorkflowEditor workflowEditor;

	/**
	 * @param descriptor the module's nodemanagers.list
	 * @param tempDir the folder of the node's files
	 * @param create makes the node in the geometry
	 */
	public EditedNode(URL descriptor, File tempDir, Function<DefaultWorkflowGeometry, N> create)
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(descriptor, tempDir);
		node = create.apply(geometry);
		geometry.addNode(node);
		WorkflowModel model = new WorkflowModel(geometry);
		gnode = new GNode(node, model);
		workflowEditor = new WorkflowEditor(model, null);
		editor = node.getNodeManager().getNodeConfigurationEditor();
	}

	/** A node of a workflow already read (with its data nodes and edges), its editor opened as the host does. */
	public EditedNode(DefaultWorkflowGeometry geometry, N node)
	{
		this.node = node;
		WorkflowModel model = new WorkflowModel(geometry);
		gnode = new GNode(node, model);
		workflowEditor = new WorkflowEditor(model, null);
		editor = node.getNodeManager().getNodeConfigurationEditor();
	}

	/** @return whether the editor's dialog was closed with OK */
	public boolean showDialog()
	{
		return editor.showEditorDialog(null, workflowEditor, gnode);
	}

	/** @return the editor's action with that name, or null */
	public Action action(String name)
	{
		for (Action action : editor.getActions(workflowEditor, gnode))
		{
			if (name.equals(action.getValue(Action.NAME)))
			{
				return action;
			}
		}
		return null;
	}

	/** @return the action with that name in the node's popup menu, which the editor fills for the node as the canvas does, or null */
	public Action popupAction(String name)
	{
		JPopupMenu popup = new JPopupMenu();
		editor.customizePopupMenu(workflowEditor, gnode, popup);
		for (Component item : popup.getComponents())
		{
			Action action = item instanceof JMenuItem ? ((JMenuItem) item).getAction() : null;
			if (action != null && name.equals(action.getValue(Action.NAME)))
			{
				return action;
			}
		}
		return null;
	}

	/** Runs the action as its menu item does. */
	public void perform(Action action)
	{
		action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null));
	}
}
