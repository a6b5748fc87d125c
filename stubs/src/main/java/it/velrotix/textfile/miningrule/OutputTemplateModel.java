package it.velrotix.textfile.miningrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
		this.variables.clear();
		this.variables.addAll(variables);
	}
}
