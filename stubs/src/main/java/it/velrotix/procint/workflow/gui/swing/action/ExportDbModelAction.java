package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.procint.workflow.specialbehaviour.DbContainerNode;
import it.velrotix.util.props.DbModelPropertyImpl;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Host stand-in: ExportDbModelAction, which hands the edited node's design database model to the nodes after it that
 * take one (parametric nodes, nodes holding a design database).
 */
public class ExportDbModelAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final DefaultNodeConfigurationEditor<?> editor;

	public ExportDbModelAction(String label, DefaultNodeConfigurationEditor<?> editor)
	{
		super(label);
		this.editor = editor;
	}

	/** Run from the cell of the design table: the model its property (the event's source) holds is handed on. */
	public void actionPerformed(ActionEvent e)
	{
		Node node = editor.getNode();
		FrontierDesignDB db = ((DbModelPropertyImpl) e.getSource()).getValue();
		for (Node out : node.getOutNodes(node.getMainOutputConnector()))
		{
			if (out instanceof ParametricNode)
			{
				((ParametricNode) out).setFrontierDesignDb(db);
			}
			else if (out instanceof DbContainerNode)
			{
				((DbContainerNode) out).setFrontierDesignDb(db);
			}
		}
	}
}
