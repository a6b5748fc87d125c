package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Host stand-in: ExportDbModelAction, which hands the edited node's design database model to the parametric nodes after it. */
public class ExportDbModelAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final DefaultNodeConfigurationEditor<?> editor;

	public ExportDbModelAction(String label, DefaultNodeConfigurationEditor<?> editor)
	{
		super(label);
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e)
	{
		ParametricNode node = (ParametricNode) editor.getNode();
		for (Node out : node.getOutNodes(node.getMainOutputConnector()))
		{
			if (out instanceof ParametricNode)
			{
				((ParametricNode) out).setFrontierDesignDb(node.getFrontierDesignDb());
			}
		}
	}
}
