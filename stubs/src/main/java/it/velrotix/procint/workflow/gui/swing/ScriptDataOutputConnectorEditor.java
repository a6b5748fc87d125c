package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.workflow.Node;

/** Host stand-in: ScriptDataOutputConnectorEditor of the workflow platform, data outputs named as script variables. */
public class ScriptDataOutputConnectorEditor extends DataOutputConnectorEditor
{
	private static final long serialVersionUID = 1L;

	/** @return the node's name made a variable name: each character not allowed in one becomes '_' */
	@Override
	protected String defaultPortName(Node node)
	{
		return variableName(node.getName());
	}

	static String variableName(String name)
	{
		String variable = name.replaceAll("[^A-Za-z0-9_]", "_");
		return variable.isEmpty() || Character.isDigit(variable.charAt(0)) ? "_" + variable : variable;
	}
}
