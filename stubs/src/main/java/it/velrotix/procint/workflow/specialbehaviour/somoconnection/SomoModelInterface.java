package it.velrotix.procint.workflow.specialbehaviour.somoconnection;

import it.velrotix.somo.restclient.beans.ProjectDTO;
import it.velrotix.somo.restclient.beans.ProjectVersionDTO;
import it.velrotix.somo.restclient.beans.WorkspaceDTO;
import it.velrotix.somo.restclient.rest.client.SomoServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/** Host stand-in: SomoModelInterface, what the connected SOMO server holds for the user: workspaces, their queues and projects. */
public class SomoModelInterface
{
	private final SomoServer server;

	SomoModelInterface(SomoServer server)
	{
		this.server = server;
	}

	/** @return whether the user has the workspace */
	public boolean hasWorkspace(Long workspaceId)
	{
		for (WorkspaceDTO ws : server.getWorkspaces())
		{
			if (ws.getId() == workspaceId)
			{
				return true;
			}
		}
		return false;
	}

	public List<IdNameItem> getWorkspaces()
	{
		List<IdNameItem> items = new ArrayList<IdNameItem>();
		for (WorkspaceDTO ws : server.getWorkspaces())
		{
			items.add(new IdNameItem(ws.getId(), ws.getName()));
		}
		return items;
	}

	/** @return the queues of the workspace */
	public List<IdNameItem> getQueues(Long workspaceId)
	{
		List<IdNameItem> items = new ArrayList<IdNameItem>();
		server.getQueues(workspaceId).forEach((id, name) -> items.add(new IdNameItem(id, name)));
		return items;
	}

	/** @return the tree of workspaces, their projects and the projects' versions (their DTOs as user objects) */
	public TreeModel createTreeModel()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (WorkspaceDTO ws : server.getWorkspaces())
		{
			DefaultMutableTreeNode wsNode = new DefaultMutableTreeNode(ws);
			root.add(wsNode);
			for (Map.Entry<ProjectDTO, List<ProjectVersionDTO>> project : server.getProjects(ws.getId()).entrySet())
			{
				DefaultMutableTreeNode projectNode = new DefaultMutableTreeNode(project.getKey());
				wsNode.add(projectNode);
				project.getValue().forEach(v -> projectNode.add(new DefaultMutableTreeNode(v, false)));
			}
		}
		return new DefaultTreeModel(root);
	}
}
