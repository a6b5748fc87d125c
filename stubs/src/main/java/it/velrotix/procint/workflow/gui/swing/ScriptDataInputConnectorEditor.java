package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Node;

/** Host stand-in: ScriptDataInputConnectorEditor of the workflow platform, data inputs named as script variables. */
public class ScriptDataInputConnectorEditor extends DataInputConnectorEditor
{
	private static final long serialVersionUID = 1L;

	/** @return the node's name made a variable name: each character not allowed in one becomes '_' */
	@Override
	protected String defaultPortName(Node node)
	{
		return ScriptDataOutputConnectorEditor.variableName(node.getName());
	}
}
