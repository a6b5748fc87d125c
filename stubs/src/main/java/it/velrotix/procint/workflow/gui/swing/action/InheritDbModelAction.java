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
 * Host stand-in: InheritDbModelAction, which gives the edited node the design database model of the
 * first node joined to its main input that has one (a parametric node or a node holding a design database).
 */
public class InheritDbModelAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final DefaultNodeConfigurationEditor<?> editor;

	public InheritDbModelAction(String label, DefaultNodeConfigurationEditor<?> editor)
	{
		super(label);
		this.editor = editor;
	}

	/** Run from the cell of the design table: its property (the event's source) takes the model. */
	public void actionPerformed(ActionEvent e)
	{
		Node node = editor.getNode();
		for (Node in : node.getInNodes(node.getMainInputConnector()))
		{
			FrontierDesignDB db = in instanceof ParametricNode ? ((ParametricNode) in).getFrontierDesignDb()
				: in instanceof DbContainerNode ? ((DbContainerNode) in).getFrontierDesignDb() : null;
			if (db != null)
			{
				((DbModelPropertyImpl) e.getSource()).setValue(db);
				return;
			}
		}
	}
}
