package it.velrotix.textfile.replacerule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.openmbean.OpenType;
import javax.swing.Icon;

/** Host stand-in: InputTemplateVariable, a variable of a text template (name, data type, icon) with its replace rules. */
public class InputTemplateVariable
{
	private final String name;
	private final OpenType<?> type;
	private final Icon icon;
	private final List<ReplaceRule> rules;

	/** @param rules the rules of the variable, null for none */
	public InputTemplateVariable(String name, OpenType<?> type, Icon icon, Collection<ReplaceRule> rules)
	{
		this.name = name;
		this.type = type;
		this.icon = icon;
		this.rules = rules == null ? new ArrayList<ReplaceRule>() : new ArrayList<ReplaceRule>(rules);
	}

	public String getName()
	{
		return name;
	}

	public OpenType<?> getType()
	{
		return type;
	}

	public Icon getIcon()
	{
		return icon;
	}

	/** @return the variable's own list of rules */
	public List<ReplaceRule> getRules()
	{
		return rules;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
