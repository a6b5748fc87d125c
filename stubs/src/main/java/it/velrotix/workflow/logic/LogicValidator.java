package it.velrotix.workflow.logic;

import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: LogicValidator, which collects the errors and warnings nodes find in their settings, as "node: message". */
public class LogicValidator
{
	private final List<String> errors = new ArrayList<String>();
	private final List<String> warnings = new ArrayList<String>();

	public void addLogicError(String message, Node node)
	{
		errors.add(node.getName() + ": " + message);
	}

	public void addLogicWarning(String message, Node node)
	{
		warnings.add(node.getName() + ": " + message);
	}

	public List<String> getErrors()
	{
		return errors;
	}

	public List<String> getWarnings()
	{
		return warnings;
	}
}
