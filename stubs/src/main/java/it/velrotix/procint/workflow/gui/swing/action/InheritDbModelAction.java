package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Host stand-in: InheritDbModelAction, which gives the edited node the design database model of the
 * first node joined to its main input that has one.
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

	public void actionPerformed(ActionEvent e)
	{
		ParametricNode node = (ParametricNode) editor.getNode();
		for (Node in : node.getInNodes(node.getMainInputConnector()))
		{
			if (in instanceof ParametricNode && ((ParametricNode) in).getFrontierDesignDb() != null)
			{
				node.setFrontierDesignDb(((ParametricNode) in).getFrontierDesignDb());
				return;
			}
		}
	}
}
