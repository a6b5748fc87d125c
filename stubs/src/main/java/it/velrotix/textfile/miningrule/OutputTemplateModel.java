package it.velrotix.textfile.miningrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.OpenType;
import javax.swing.Icon;

/**
 * Host stand-in: OutputTemplateModel, the variables of an output template editor, each with its mining rule.
 */
public class OutputTemplateModel
{
	private final List<OutputTemplateVariable> variables = new ArrayList<OutputTemplateVariable>();

	/** A variable that a mining rule fills: its name, type, icon, dimension sizes (null for a scalar). */
	public static class OutputTemplateVariable
	{
		private final String name;
		private final OpenType<?> type;
		private final Icon icon;
		private final Integer[] dimensionSizes;
		private MiningRule<?> miningRule;

		public OutputTemplateVariable(String name, OpenType<?> type, Icon icon, Integer[] dimensionSizes,
			MiningRule<?> miningRule)
		{
			this.name = name;
			this.type = type;
			this.icon = icon;
			this.dimensionSizes = dimensionSizes;
			this.miningRule = miningRule;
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

		/** @return the size of each dimension, null for a scalar */
		public Integer[] getDimensionSizes()
		{
			return dimensionSizes;
		}

		public MiningRule<?> getMiningRule()
		{
			return miningRule;
		}

		public void setMiningRule(MiningRule<?> miningRule)
		{
			this.miningRule = miningRule;
		}
	}

	public List<OutputTemplateVariable> getVariables()
	{
		return variables;
	}

	public void setVariables(Collection<OutputTemplateVariable> variables)
	{
		List<OutputTemplateVariable> copy = new ArrayList<OutputTemplateVariable>(variables);
		this.variables.clear();
		this.variables.addAll(copy);
	}

	/** @return the variable of that name, null if none */
	public OutputTemplateVariable getVariable(String name)
	{
		for (OutputTemplateVariable variable : variables)
		{
			if (variable.getName().equals(name))
			{
				return variable;
			}
		}
		return null;
	}

	/** Adds the variable where it is not in the model yet. */
	public void addVariable(OutputTemplateVariable variable)
	{
		if (variable != null && !variables.contains(variable))
		{
			variables.add(variable);
		}
	}

	public void removeVariable(OutputTemplateVariable variable)
	{
		variables.remove(variable);
	}

	public void setMiningRule(OutputTemplateVariable variable, MiningRule<?> rule)
	{
		variable.setMiningRule(rule);
	}

	/**
	 * Sets every rule at once: each variable of the model gets its rule in the map (none where the map has none),
	 * and each variable of the map not in the model its rule in the map.
	 */
	public void setRules(Map<OutputTemplateVariable, ? extends MiningRule<?>> rules)
	{
		for (OutputTemplateVariable variable : variables)
		{
			variable.setMiningRule(rules.get(variable));
		}
		for (Map.Entry<OutputTemplateVariable, ? extends MiningRule<?>> rule : rules.entrySet())
		{
			rule.getKey().setMiningRule(rule.getValue());
		}
	}

	/** @return the rules of the variables that have one */
	public Set<MiningRule<?>> getRules()
	{
		Set<MiningRule<?>> rules = new LinkedHashSet<MiningRule<?>>();
		for (OutputTemplateVariable variable : variables)
		{
			if (variable.getMiningRule() != null)
			{
				rules.add(variable.getMiningRule());
			}
		}
		return rules;
	}
}
