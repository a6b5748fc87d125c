package it.velrotix.textfile.replacerule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Host stand-in: InputTemplateModel, the variables of one input template, each holding its replace rules. */
public class InputTemplateModel
{
	private final List<InputTemplateVariable> variables = new ArrayList<InputTemplateVariable>();

	public List<InputTemplateVariable> getVariables()
	{
		return variables;
	}

	public void setVariables(Collection<InputTemplateVariable> variables)
	{
		this.variables.clear();
		this.variables.addAll(variables);
	}

	public void addVariable(InputTemplateVariable variable)
	{
		variables.add(variable);
	}

	public void removeVariable(InputTemplateVariable variable)
	{
		variables.remove(variable);
	}

	public void clear()
	{
		variables.clear();
	}

	/** @return the variable of that name, null if none */
	public InputTemplateVariable getVariable(String name)
	{
		for (InputTemplateVariable variable : variables)
		{
			if (variable.getName().equals(name))
			{
				return variable;
			}
		}
		return null;
	}

	/** Gives the variable the rule, adding the variable to the model where it is not in it. */
	public void addRule(InputTemplateVariable variable, ReplaceRule rule)
	{
		if (!variables.contains(variable))
		{
			variables.add(variable);
		}
		variable.getRules().add(rule);
	}

	/** Takes the rule from the variable that holds it. */
	public void removeRule(ReplaceRule rule)
	{
		for (InputTemplateVariable variable : variables)
		{
			variable.getRules().remove(rule);
		}
	}
}
